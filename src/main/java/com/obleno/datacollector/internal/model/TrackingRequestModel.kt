/*
 * Holds one tracking request as a Moshi-serialisable data class and converts it to and from the
 * protobuf Tracking.TrackingRequest message. The protoStructure getter copies the fields into a
 * builder, and the companion factory reads them back. The two directions must be kept in step when
 * fields are added or renamed.
 */
package com.obleno.datacollector.internal.model

import com.obleno.core.privacy.GDPRConsent
import com.obleno.datacollector.internal.proto.messages.Tracking
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TrackingRequestModel(
    @Json(name = "ListenerID") val listenerID: String,
    @Json(name = "LimitAdTracking") val limitAdTracking: Boolean,
    @Json(name = "PlayerID") val playerID: String,
    @Json(name = "InstallationID") val installationID: String,
    @Json(name = "SchemaVersion") val schemaVersion: Int,
    @Json(name = "ClientVersion") val clientVersion: String,
    @Json(name = "Timestamp") val timestamp: Long,
    @Json(name = "GDPR-Consent-Value") val gdprConsentValue: String,
    val gps: GpsModel?
) {
    /**
     * Returns null instead of throwing when any setter or build() fails, so callers must handle a
     * missing message. The consent value has no setter call here, so it is not carried in the
     * message.
     */
    val protoStructure: Tracking.TrackingRequest?
        get() {
            try {
                val builder = Tracking.TrackingRequest.newBuilder()

                builder.setListenerID(listenerID)
                builder.setLimitAdTracking(limitAdTracking)
                builder.setPlayerID(playerID)
                builder.setInstallationID(installationID)
                builder.setSchemaVersion(schemaVersion)
                builder.setClientVersion(clientVersion)
                builder.setTimestamp(timestamp)

                // GPS is set only when present; otherwise the message's gps field stays unset and
                // hasGps() reads false when it is converted back.
                gps?.let { gps->
                    builder.setGps(gps.getProtoStructure())
                }

                return builder.build()
            }

            catch (e: Exception) { return null }
        }

    companion object {
        fun instanceFromProtoStructure(trackingRequest: Tracking.TrackingRequest): TrackingRequestModel {
            // The message holds no consent value, so every rebuilt model gets NOT_APPLICABLE's raw
            // value, and gps stays null unless hasGps() is true.
            return TrackingRequestModel(
                listenerID = trackingRequest.listenerID,
                limitAdTracking = trackingRequest.limitAdTracking,
                playerID = trackingRequest.playerID,
                installationID = trackingRequest.installationID,
                schemaVersion = trackingRequest.schemaVersion,
                clientVersion = trackingRequest.clientVersion,
                timestamp = trackingRequest.timestamp,
                gdprConsentValue = GDPRConsent.NOT_APPLICABLE.rawValue,
                gps = if (trackingRequest.hasGps()) GpsModel.instanceFromProtoStructure(trackingRequest.gps) else null
            )
        }
    }

}
