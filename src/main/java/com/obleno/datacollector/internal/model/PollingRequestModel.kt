/*
 * Converts one polling request between a Moshi-serializable data class and the
 * Polling.PollingRequest protobuf message, in both directions. getProtoStructure copies the
 * required scalars into a builder, sets each optional field only when it is present, and returns
 * null if building throws. instanceFromProtoStructure reverses this, turning each optional proto
 * field into null when the message reports it absent. gdprConsentValue exists only on the JSON
 * side: it is never written to the proto, and reading from proto always fills it with the
 * not-applicable raw value.
 */
package com.obleno.datacollector.internal.model

import com.obleno.core.privacy.GDPRConsent
import com.obleno.datacollector.internal.proto.messages.Common
import com.obleno.datacollector.internal.proto.messages.Polling
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PollingRequestModel(
    @Json(name = "ListenerID") val listenerID: String,
    @Json(name = "LimitAdTracking") val limitAdTracking: Boolean,
    @Json(name = "PlayerID") val playerID: String,
    @Json(name = "InstallationID") val installationID: String,
    @Json(name = "SchemaVersion") val schemaVersion: Int,
    @Json(name = "ClientVersion") val clientVersion: String,
    @Json(name = "Timestamp") val timestamp: Long,
    @Json(name = "GDPR-Consent-Value") val gdprConsentValue: String,
    val wifi: WifiModel?,
    val micStatus: Int?,
    val output: OutputModel?,
    val battery: BatteryModel?,
    val bluetooth: BluetoothModel?,
    val adInfos: AdInfoModel?,
    val brightness: Double?,
    val uiMode: Int?,
    val audioSession: AudioSessionModel?,
    val permissions: String?
) {
    /**
     * Builds the protobuf form of this model, leaving every optional field unset when its model
     * value is null, and returns null instead of a partial message if any step throws.
     */
    fun getProtoStructure(): Polling.PollingRequest? {
        try {
            return Polling.PollingRequest.newBuilder().apply {
                // The this@PollingRequestModel qualifier is needed because inside apply the
                // receiver is the builder, whose own getters would otherwise resolve these bare
                // names.
                setListenerID(this@PollingRequestModel.listenerID)
                setLimitAdTracking(this@PollingRequestModel.limitAdTracking)
                setPlayerID(this@PollingRequestModel.playerID)
                setInstallationID(this@PollingRequestModel.installationID)
                setSchemaVersion(this@PollingRequestModel.schemaVersion)
                setClientVersion(this@PollingRequestModel.clientVersion)
                setTimestamp(this@PollingRequestModel.timestamp)
                // Nested models go through their own conversion, and a null result from that
                // conversion leaves the field unset, the same as a null model.
                this@PollingRequestModel.wifi?.getProtoStructure()?.let {
                    setWifi(it)
                }
                // The scalar optionals (micStatus, brightness, uiMode, permissions) are set only
                // when non-null, so the message's has-flags mirror the model's nullability.
                this@PollingRequestModel.micStatus?.let {
                    setMicStatus(it)
                }
                this@PollingRequestModel.output?.getProtoStructure()?.let {
                    setOutput(it)
                }
                this@PollingRequestModel.battery?.protoStructure?.let {
                    setBattery(it)
                }
                this@PollingRequestModel.bluetooth?.protoStructure?.let {
                    setBluetooth(it)
                }
                this@PollingRequestModel.adInfos?.getProtoStructure()?.let {
                    setAdInfos(it)
                }
                this@PollingRequestModel.brightness?.let {
                    setBrightness(it)
                }
                this@PollingRequestModel.uiMode?.let {
                    setUiMode(it)
                }
                // Here the converted value is passed straight to the setter instead of being
                // null-checked first, so anything thrown while setting it is caught below.
                this@PollingRequestModel.audioSession?.let {
                    setAudioSession(it.protoStructure)
                }
                this@PollingRequestModel.permissions?.let {
                    setPermissions(it)
                }
            }.build()
        } catch (e: Exception) {
            // Any exception from a setter or from build() turns the whole result into null, which
            // callers must handle.
            return null
        }
    }

    companion object {
        fun instanceFromProtoStructure(pollingRequest: Polling.PollingRequest): PollingRequestModel {
            // Each optional field is read only when its has-check passes, so a field missing from
            // the message becomes null rather than the protobuf default such as 0 or an empty
            // string.
            return PollingRequestModel(
                listenerID = pollingRequest.listenerID,
                limitAdTracking = pollingRequest.limitAdTracking,
                playerID = pollingRequest.playerID,
                installationID = pollingRequest.installationID,
                schemaVersion = pollingRequest.schemaVersion,
                clientVersion = pollingRequest.clientVersion,
                timestamp = pollingRequest.timestamp,
                gdprConsentValue = GDPRConsent.NOT_APPLICABLE.rawValue,
                wifi = if (pollingRequest.hasWifi()) WifiModel.instanceFromProtoStructure(pollingRequest.wifi) else null,
                micStatus = if (pollingRequest.hasMicStatus()) pollingRequest.micStatus else null,
                output = if (pollingRequest.hasOutput()) OutputModel.instanceFromProtoStructure(pollingRequest.output) else null,
                battery = if (pollingRequest.hasBattery()) BatteryModel.instanceFromProtoStructure(pollingRequest.battery) else null,
                bluetooth = if (pollingRequest.hasBluetooth()) BluetoothModel.instanceFromProtoStructure(pollingRequest.bluetooth) else null,
                adInfos = if (pollingRequest.hasAdInfos()) AdInfoModel.instanceFromProtoStructure(pollingRequest.adInfos) else null,
                brightness = if (pollingRequest.hasBrightness()) pollingRequest.brightness else null,
                uiMode = if (pollingRequest.hasUiMode()) pollingRequest.uiMode else null,
                audioSession = if (pollingRequest.hasAudioSession()) AudioSessionModel.instanceFromProtoStructure(pollingRequest.audioSession) else null,
                permissions = if (pollingRequest.hasPermissions()) pollingRequest.permissions else null,
            )
        }
    }
}
