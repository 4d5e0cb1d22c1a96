/*
 * Holds one self-declared request and carries its JSON key names for Moshi's generated adapter;
 * selfDeclared keeps its Kotlin name as its key. It converts to and from the protobuf
 * SelfDeclared.SelfDeclaredRequest. Converting in from the protobuf fixes the consent value.
 * Converting out drops the consent value, so a model that goes through the protobuf and back
 * always ends up with NOT_APPLICABLE.
 */
package com.obleno.datacollector.internal.model

import com.obleno.core.privacy.GDPRConsent
import com.obleno.datacollector.internal.proto.messages.SelfDeclared
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SelfDeclaredRequestModel(
    @Json(name = "ListenerID") val listenerID: String,
    @Json(name = "LimitAdTracking") val limitAdTracking: Boolean,
    @Json(name = "PlayerID") val playerID: String,
    @Json(name = "InstallationID") val installationID: String,
    @Json(name = "SchemaVersion") val schemaVersion: Int,
    @Json(name = "ClientVersion") val clientVersion: String,
    @Json(name = "Timestamp") val timestamp: Long,
    @Json(name = "GDPR-Consent-Value") val gdprConsentValue: String,
    val selfDeclared: String,
) {
    companion object {
        /**
         * @param selfDeclaredRequest: [SelfDeclared.SelfDeclaredRequest]
         * @return [SelfDeclaredRequestModel]
         */
        fun instanceFromProtoStructure(selfDeclaredRequest: SelfDeclared.SelfDeclaredRequest): SelfDeclaredRequestModel {
            // The consent value is not read from the request and is always set to
            // GDPRConsent.NOT_APPLICABLE.rawValue.
            return SelfDeclaredRequestModel(
                listenerID = selfDeclaredRequest.listenerID,
                limitAdTracking = selfDeclaredRequest.limitAdTracking,
                playerID = selfDeclaredRequest.playerID,
                installationID = selfDeclaredRequest.installationID,
                schemaVersion = selfDeclaredRequest.schemaVersion,
                clientVersion = selfDeclaredRequest.clientVersion,
                timestamp = selfDeclaredRequest.timestamp,
                gdprConsentValue = GDPRConsent.NOT_APPLICABLE.rawValue,
                selfDeclared = selfDeclaredRequest.selfDeclared,
            )
        }
    }

    /**
     * Every field except gdprConsentValue is copied into the builder.
     */
    fun getProtoStructure(): SelfDeclared.SelfDeclaredRequest? {
        return try {
            val builder = SelfDeclared.SelfDeclaredRequest.newBuilder()
            builder.listenerID = this.listenerID
            builder.limitAdTracking = this.limitAdTracking
            builder.playerID = this.playerID
            builder.installationID = this.installationID
            builder.schemaVersion = this.schemaVersion
            builder.clientVersion = this.clientVersion
            builder.timestamp = this.timestamp
            builder.selfDeclared = this.selfDeclared
            builder.build()
        } catch (e: Exception) {
            // Any exception thrown while building becomes null, so callers must handle a missing
            // protobuf.
            null
        }
    }
}
