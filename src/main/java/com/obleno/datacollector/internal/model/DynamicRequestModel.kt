/*
 * Holds one batch of accelerometer and gyroscope readings plus listener, player and installation
 * identifiers, and converts it between JSON and a protobuf DynamicRequest. Moshi handles JSON
 * through a generated adapter, while protoStructure and instanceFromProtoStructure convert in each
 * direction. The consent value is not copied into the protobuf message, so a model rebuilt from
 * one always carries the NOT_APPLICABLE raw value.
 */
package com.obleno.datacollector.internal.model

import com.obleno.core.privacy.GDPRConsent
import com.obleno.datacollector.internal.proto.messages.Dynamic
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class DynamicRequestModel(
    @Json(name="ListenerID") val listenerID: String,
    @Json(name="LimitAdTracking") val limitAdTracking: Boolean,
    @Json(name="PlayerID") val playerID: String,
    @Json(name="InstallationID") val installationID: String,
    @Json(name="SchemaVersion") val schemaVersion: Int,
    @Json(name="ClientVersion") val clientVersion: String,
    @Json(name="Timestamp") val timestamp: Long,
    @Json(name="GDPR-Consent-Value") val gdprConsentValue: String,
    val firstEntryEpoch: Long,
    val acc: List<SensorDataModel>?,
    val gyro : List<SensorDataModel>?
) {
    /**
     * Builds a new message on every read, copying each scalar field except gdprConsentValue.
     */
    val protoStructure: Dynamic.DynamicRequest? get() {
        try {
            var dynamicRequestProtoStructureBuilder = Dynamic.DynamicRequest.newBuilder()
            dynamicRequestProtoStructureBuilder.listenerID = listenerID
            dynamicRequestProtoStructureBuilder.limitAdTracking = limitAdTracking
            dynamicRequestProtoStructureBuilder.playerID = playerID
            dynamicRequestProtoStructureBuilder.installationID = installationID
            dynamicRequestProtoStructureBuilder.schemaVersion = schemaVersion
            dynamicRequestProtoStructureBuilder.clientVersion = clientVersion
            dynamicRequestProtoStructureBuilder.timestamp = timestamp
            dynamicRequestProtoStructureBuilder.firstEntryEpoch = firstEntryEpoch
            // A null list adds nothing, and readings whose conversion returns null are dropped, so
            // three accelerometer readings with one failed conversion give two entries.
            acc?.forEach{sensorData ->
                val sensorDataProtoStructure = sensorData.getProtoStructure()
                if (sensorDataProtoStructure != null) {
                    dynamicRequestProtoStructureBuilder.addAcc(sensorDataProtoStructure)
                }
            }
            gyro?.forEach{sensorData ->
                val sensorDataProtoStructure = sensorData.getProtoStructure()
                if (sensorDataProtoStructure != null) {
                    dynamicRequestProtoStructureBuilder.addGyro(sensorDataProtoStructure)
                }
            }
           return dynamicRequestProtoStructureBuilder.build()
        } catch (e:Exception) {
            return null
        }
    }

    companion object {
        /**
         * The lists are never null here: a model built with acc = null comes back from its
         * protobuf with an empty acc list.
         */
        fun instanceFromProtoStructure(dynamicRequestProtoStructure: Dynamic.DynamicRequest) = DynamicRequestModel(
            listenerID = dynamicRequestProtoStructure.listenerID,
            limitAdTracking = dynamicRequestProtoStructure.limitAdTracking,
            playerID = dynamicRequestProtoStructure.playerID,
            installationID = dynamicRequestProtoStructure.installationID,
            schemaVersion = dynamicRequestProtoStructure.schemaVersion,
            clientVersion = dynamicRequestProtoStructure.clientVersion,
            timestamp = dynamicRequestProtoStructure.timestamp,
            gdprConsentValue = GDPRConsent.NOT_APPLICABLE.rawValue,
            firstEntryEpoch = dynamicRequestProtoStructure.firstEntryEpoch,
            acc = dynamicRequestProtoStructure.accList.map { sensorData ->
                SensorDataModel.instanceFromProtoStructure(sensorData)
            },
            gyro = dynamicRequestProtoStructure.gyroList.map { sensorData ->
                SensorDataModel.instanceFromProtoStructure(sensorData)
            }
        )
    }
}
