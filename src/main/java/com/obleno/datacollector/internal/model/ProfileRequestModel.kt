/*
 * Holds one listener profile request in two shapes: a Moshi-serialisable data class with JSON key
 * names, and the protobuf Profile.ProfileRequest message. The protoStructure getter copies the
 * eight required values, then copies each optional value that is non-null. Nested models are
 * converted through their own protoStructure or getProtoStructure, and the getter yields null if
 * building throws. instanceFromProtoStructure runs the reverse direction, using each has-check so
 * unset optional proto fields come back as null. The two directions are not exact inverses for the
 * consent value or for the two lists, as noted below.
 */
package com.obleno.datacollector.internal.model

import com.obleno.core.privacy.GDPRConsent
import com.obleno.datacollector.internal.proto.messages.Common
import com.obleno.datacollector.internal.proto.messages.Profile
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProfileRequestModel (

    @Json(name = "ListenerID")
    val listenerID: String,
    @Json(name = "LimitAdTracking")
    val limitAdTracking: Boolean,
    @Json(name = "PlayerID")
    val playerID: String,
    @Json(name = "InstallationID")
    val installationID: String,
    @Json(name = "SchemaVersion")
    val schemaVersion: Int,
    @Json(name = "ClientVersion")
    val clientVersion: String,
    @Json(name = "Timestamp")
    val timestamp: Long,
    @Json(name = "GDPR-Consent-Value")
    val gdprConsentValue: String,

    val bundleId: String?,
    val bundleVersion: String?,
    val deviceName: String?,
    val storageInfo: StorageInfoModel?,
    val battery: BatteryModel?,
    val bluetooth: BluetoothModel?,
    val wifi: WifiModel?,
    val carrier: CarrierModel?,
    val locale: LocaleModel?,
    val brightness: Double?,
    val device: String?,
    val output: OutputModel?,
    val micStatus: Int?,
    val model: String?,
    val manufacturer: String?,
    val board: String?,
    val brand: String?,
    val product: String?,
    val osVersion: String?,
    val sensors: List<SensorModel>?,
    val installedApps: List<InstalledAppModel>?
) {

    /**
     * Computed on every read, so each access builds a fresh message. gdprConsentValue is not
     * copied into it.
     */
    val protoStructure: Profile.ProfileRequest?
        get() {
            return try {
                // Inside apply, names the model shares with the builder refer to the builder, so
                // each model value is qualified with this@ProfileRequestModel to avoid assigning a
                // builder field to itself.
                Profile.ProfileRequest.newBuilder().apply {
                    listenerID = this@ProfileRequestModel.listenerID
                    limitAdTracking = this@ProfileRequestModel.limitAdTracking
                    playerID = this@ProfileRequestModel.playerID
                    installationID = this@ProfileRequestModel.installationID
                    schemaVersion = this@ProfileRequestModel.schemaVersion
                    clientVersion = this@ProfileRequestModel.clientVersion
                    timestamp = this@ProfileRequestModel.timestamp

                    // Optional values are set only when non-null, which leaves the proto field
                    // unset so its has-check stays false on the receiving side. A nested model
                    // whose own conversion returns null is likewise skipped.
                    this@ProfileRequestModel.bundleId?.let { setBundleId(it) }
                    this@ProfileRequestModel.bundleVersion?.let { setBundleVersion(it) }
                    this@ProfileRequestModel.deviceName?.let { setDeviceName(it) }
                    this@ProfileRequestModel.storageInfo?.protoStructure?.let { setStorageInfo(it) }
                    this@ProfileRequestModel.battery?.protoStructure?.let { setBattery(it)}
                    this@ProfileRequestModel.bluetooth?.protoStructure?.let { setBluetooth(it) }
                    this@ProfileRequestModel.wifi?.getProtoStructure()?.let { setWifi(it) }
                    this@ProfileRequestModel.carrier?.protoStructure?.let { setCarrier(it) }
                    this@ProfileRequestModel.locale?.protoStructure?.let { setLocale(it)}
                    this@ProfileRequestModel.brightness?.let { setBrightness(it)}
                    this@ProfileRequestModel.device?.let {setDevice(it)}
                    this@ProfileRequestModel.output?.getProtoStructure()?.let { setOutput(it) }
                    this@ProfileRequestModel.micStatus?.let {setMicStatus(it)}
                    this@ProfileRequestModel.model?.let {setModel(it)}
                    this@ProfileRequestModel.manufacturer?.let {setManufacturer(it)}
                    this@ProfileRequestModel.board?.let {setBoard(it)}
                    this@ProfileRequestModel.brand?.let {setBrand(it)}
                    this@ProfileRequestModel.product?.let {setProduct(it)}
                    this@ProfileRequestModel.osVersion?.let {setOsVersion(it)}
                    // Each sensor is appended on its own, and a sensor whose conversion yields
                    // null is dropped. For example, two sensors where one conversion fails produce
                    // a list of one.
                    sensors?.forEach { sensor ->
                        sensor.getProtoStructure()?.let {addSensors(it)}
                    }
                    installedApps?.forEach { installedApp ->
                        installedApp.protoStructure?.let { addInstalledApps(it) }
                    }
                }.build()
            } catch (e: Exception) {
                // Any exception while building, including one from a nested conversion, discards
                // the whole request, so callers must handle a null result.
                null
            }
        }

    companion object {
        /**
         * Rebuilds a model from a received message. The consent value is always set to the raw
         * value of GDPRConsent.NOT_APPLICABLE because the message carries none.
         */
        fun instanceFromProtoStructure(profileRequest: Profile.ProfileRequest): ProfileRequestModel =
            ProfileRequestModel(
                listenerID = profileRequest.listenerID,
                limitAdTracking = profileRequest.limitAdTracking,
                playerID = profileRequest.playerID,
                installationID = profileRequest.installationID,
                schemaVersion = profileRequest.schemaVersion,
                clientVersion = profileRequest.clientVersion,
                timestamp = profileRequest.timestamp,
                gdprConsentValue = GDPRConsent.NOT_APPLICABLE.rawValue,

                bundleId = if (profileRequest.hasBundleId()) profileRequest.bundleId else null,
                bundleVersion = if (profileRequest.hasBundleVersion()) profileRequest.bundleVersion else null,
                deviceName = if (profileRequest.hasDeviceName()) profileRequest.deviceName else null,
                storageInfo = if (profileRequest.hasStorageInfo())  StorageInfoModel.instanceFromProtoStructure(profileRequest.storageInfo) else null,
                battery = if (profileRequest.hasBattery()) BatteryModel.instanceFromProtoStructure(profileRequest.battery) else null,
                bluetooth = if (profileRequest.hasBluetooth()) BluetoothModel.instanceFromProtoStructure(profileRequest.bluetooth) else null,
                wifi = if (profileRequest.hasWifi()) WifiModel.instanceFromProtoStructure(profileRequest.wifi) else null,
                carrier = if (profileRequest.hasCarrier()) CarrierModel.instanceFromProtoStructure(profileRequest.carrier) else null,
                locale = if (profileRequest.hasLocale()) LocaleModel.instanceFromProtoStructure(profileRequest.locale) else null,
                brightness = if (profileRequest.hasBrightness()) profileRequest.brightness else null,
                device = if (profileRequest.hasDevice()) profileRequest.device else null,
                output = if (profileRequest.hasOutput()) OutputModel.instanceFromProtoStructure(profileRequest.output) else null,
                micStatus = if (profileRequest.hasMicStatus()) profileRequest.micStatus else null,
                model = if (profileRequest.hasModel()) profileRequest.model else null,
                manufacturer = if (profileRequest.hasManufacturer()) profileRequest.manufacturer else null,
                board = if (profileRequest.hasBoard()) profileRequest.board else null,
                brand = if (profileRequest.hasBrand()) profileRequest.brand else null,
                product = if (profileRequest.hasProduct()) profileRequest.product else null,
                osVersion = if (profileRequest.hasOsVersion()) profileRequest.osVersion else null,
                sensors = profileRequest.sensorsList.map {
                    // Repeated fields have no has-check, so a model built with sensors = null
                    // comes back with an empty list rather than null.
                    SensorModel.instanceFromProtoStructure(it)
                },
                installedApps = profileRequest.installedAppsList.map {
                    // The same holds for installed apps: an absent repeated field maps to an empty
                    // list, and every entry is converted by InstalledAppModel without filtering.
                    InstalledAppModel.instanceFromProtoStructure(it)
                }
            )
    }
}
