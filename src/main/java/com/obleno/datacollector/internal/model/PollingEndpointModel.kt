package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.Polling
import com.squareup.moshi.JsonClass

/**
 * A Moshi model for a PollingEndpoint event.
 * @property headerFields A [HeaderFieldsModel] struct holding the header information.
 * @property wifi An optional [WifiModel] struct holding the Wifi information.
 * @property micStatus An optional Int value for the microphone status.
 * @property output An optional [OutputModel] struct holding the Output information.
 * @property battery An optional [BatteryModel] struct holding the Battery information.
 * @property bluetooth An optional [BluetoothModel] struct holding the Bluetooth information.
 * @property adInfos An optional [AdInfoModel] struct holding the AdInfos information.
 * @property brightness An optional Double value for the device brightness.
 * @property uiMode An optional Int value for the device UI Mode.
 * @property audioSession An optional [AudioSessionModel] struct holding the AudioSession information.
 * @property activityData An optional [List] containing the [ActivityData] data structures.
 * @property permissions An optional instance of a [String] value for the enabled permissions.
 *
 * @constructor Builds an instance of the model
 */
@JsonClass(generateAdapter = true)
data class PollingEndpointModel(
    val headerFields: HeaderFieldsModel,
    val wifi: WifiModel?,
    val micStatus: Int?,
    val output: OutputModel?,
    val battery: BatteryModel?,
    val bluetooth: BluetoothModel?,
    val adInfos: AdInfoModel?,
    val brightness: Double?,
    val uiMode: Int?,
    val audioSession: AudioSessionModel?,
    val activityData: List<ActivityData>?,
    val permissions: String?
) {
    /**
     * Builds the proto message, setting each optional field only when it is non-null. Any
     * exception thrown while building yields null for the whole message, not just for the failing
     * field.
     */
    fun getProtoStructure(): Polling.PollingEndpoint? {
        return try {
            val protoModel = Polling.PollingEndpoint.newBuilder()
                .setHeaderFields(headerFields.getProtoStructure())

            // Optional request parameters
            wifi?.getProtoStructure()?.let { wifi -> protoModel.setWifi(wifi) }
            micStatus?.let { micStatus -> protoModel.setMicStatus(micStatus) }
            output?.getProtoStructure()?.let { output -> protoModel.setOutput(output) }
            battery?.protoStructure?.let { battery -> protoModel.setBattery(battery) }
            bluetooth?.protoStructure?.let { bluetooth ->
                protoModel.setBluetooth(
                    bluetooth
                )
            }
            adInfos?.getProtoStructure()?.let { adInfos -> protoModel.setAdInfos(adInfos) }
            brightness?.let { brightness -> protoModel.setBrightness(brightness) }
            uiMode?.let { uiMode -> protoModel.setUiMode(uiMode) }
            audioSession?.let { audioSession ->
                protoModel.setAudioSession(audioSession.protoStructure)
            }
            // Entries whose conversion returns null are skipped, so the proto list can be shorter
            // than activityData. The remaining entries keep their order.
            activityData?.forEach { activityDataIt ->
                activityDataIt.getProtoStructure()?.let { protoModel.addActivityData(it) }
            }
            permissions?.let { permissions ->
                protoModel.setPermissions(permissions)
            }

            protoModel.build()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Unlike getProtoStructure, this conversion has no catch, so exceptions from nested converters
     * reach the caller.
     */
    companion object {
        /**
         * Converts back a [Polling.PollingEndpoint] proto structured item into a [PollingEndpointModel]
         * @param pollingEndpoint A [Polling.PollingEndpoint] proto structured item
         */
        fun instanceFromProtoStructure(pollingEndpoint: Polling.PollingEndpoint): PollingEndpointModel {
            // Not null request parameters
            val headerFields = HeaderFieldsModel.instanceFromProtoStructure(pollingEndpoint.headerFields)
            // Optional request parameters
            val wifi = if (pollingEndpoint.hasWifi()) {
                WifiModel.instanceFromProtoStructure(pollingEndpoint.wifi)
            } else {
                null
            }
            val micStatus = if (pollingEndpoint.hasMicStatus()) {
                pollingEndpoint.micStatus
            } else {
                null
            }
            val output = if (pollingEndpoint.hasOutput()) {
                OutputModel.instanceFromProtoStructure(
                    pollingEndpoint.output
                )
            } else {
                null
            }
            val battery =
                if (pollingEndpoint.hasBattery()) {
                    BatteryModel.instanceFromProtoStructure(pollingEndpoint.battery)
                } else {
                    null
                }
            val bluetooth = if (pollingEndpoint.hasBluetooth()) {
                BluetoothModel.instanceFromProtoStructure(
                    pollingEndpoint.bluetooth
                )
            } else {
                null
            }
            val adInfos = if (pollingEndpoint.hasAdInfos()) {
                AdInfoModel.instanceFromProtoStructure(
                    pollingEndpoint.adInfos
                )
            } else {
                null
            }
            val brightness = if (pollingEndpoint.hasBrightness()) {
                pollingEndpoint.brightness
            } else {
                null
            }
            val uiMode = if (pollingEndpoint.hasUiMode()) {
                pollingEndpoint.uiMode
            } else {
                null
            }
            val audioSession = if (pollingEndpoint.hasAudioSession()) {
                AudioSessionModel.instanceFromProtoStructure(
                    pollingEndpoint.audioSession
                )
            } else {
                null
            }
            // An empty list and an absent list both map to null. A model built with an empty
            // activityData list therefore comes back with null after a round trip.
            val activityData = if (pollingEndpoint.activityDataCount > 0) {
                val protoStructureList = pollingEndpoint.activityDataList
                val jsonModelList: MutableList<ActivityData> = arrayListOf()
                protoStructureList.forEach {
                    jsonModelList.add(
                        ActivityData.instanceFromProtoStructure(
                            it
                        )
                    )
                }
                jsonModelList
            } else {
                null
            }
            // An unset permissions field stays null. Reading the getter directly would give an
            // empty string.
            val permissions = if (pollingEndpoint.hasPermissions()) {
                pollingEndpoint.permissions
            } else {
                null
            }
            // Arguments follow the constructor's positional order. Reordering the properties
            // requires reordering this call.
            return PollingEndpointModel(
                headerFields, wifi, micStatus, output, battery, bluetooth,
                adInfos, brightness, uiMode, audioSession, activityData, permissions
            )
        }
    }
}
