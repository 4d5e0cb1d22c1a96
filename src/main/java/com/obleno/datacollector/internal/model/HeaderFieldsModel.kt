/*
 * Holds the header fields shared by collected messages and converts them in two directions: to and
 * from JSON through a Moshi-generated adapter, and to and from the protobuf Common.HeaderFields
 * message. Both protobuf conversions copy the fields one by one. Both hand the nested privacy data
 * to PrivacyRegulationsModel's own conversions. privacyRegulations has no @Json name, so its JSON
 * key is the property name itself.
 */
package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.Common
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HeaderFieldsModel (
    @Json(name = "ListenerID") val listenerID: String,
    @Json(name = "LimitAdTracking") val limitAdTracking: Boolean,
    @Json(name = "PlayerID") val playerID: String,
    @Json(name = "InstallationID") val installationID: String,
    @Json(name = "SchemaVersion") val schemaVersion: Int,
    @Json(name = "ClientVersion") val clientVersion: String,
    @Json(name = "Timestamp") val timestamp: Long,
    var privacyRegulations: PrivacyRegulationsModel
) {

    companion object {
        /**
         * Copies each protobuf field straight across; only privacyRegulations goes through a
         * further conversion.
         */
        fun instanceFromProtoStructure(headerFields: Common.HeaderFields) = HeaderFieldsModel(
            listenerID = headerFields.listenerID,
            limitAdTracking = headerFields.limitAdTracking,
            playerID = headerFields.playerID,
            installationID = headerFields.installationID,
            schemaVersion = headerFields.schemaVersion,
            clientVersion = headerFields.clientVersion,
            timestamp = headerFields.timestamp,
            privacyRegulations = PrivacyRegulationsModel.instanceFromProtoStructure(headerFields.privacyRegulations)
        )
    }

    /**
     * Returns null instead of throwing, so callers must handle a missing header. Any Exception
     * from a builder setter or from the nested privacy conversion ends here, and no partly built
     * message is returned.
     */
    fun getProtoStructure(): Common.HeaderFields? {
        return try {
            val header = Common.HeaderFields.newBuilder()
            header
                .setListenerID(listenerID)
                .setLimitAdTracking(limitAdTracking)
                .setPlayerID(playerID)
                .setInstallationID(installationID)
                .setSchemaVersion(schemaVersion)
                .setClientVersion(clientVersion)
                .setTimestamp(timestamp)
                .setPrivacyRegulations(privacyRegulations.protoStructure)
                .build()
        } catch (invalidValue: Exception) {
            null
        }
    }
}
