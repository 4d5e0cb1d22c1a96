/*
 * Holds one device profile as a Moshi-serialisable value and converts it to and from the protobuf
 * Profile.ProfileEndpoint message. Reading from the proto checks each optional field first, so an
 * unset field becomes null rather than the proto default. Nested messages go to the matching
 * model's own converter. Writing back sets only non-null fields, so a round trip keeps unset
 * fields unset.
 */
package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.Profile
import com.squareup.moshi.JsonClass

/**
 * The generated Moshi adapter maps JSON keys to these property names. Every property except
 * headerFields is nullable, so JSON that lacks a key reads as null.
 */
@JsonClass(generateAdapter = true)
data class ProfileEndpointModel(
    val headerFields: HeaderFieldsModel,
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
    companion object {
        fun instanceFromProtoStructure(profileEndpoint: Profile.ProfileEndpoint): ProfileEndpointModel {
            // The has-check matters because proto getters return a default such as an empty string
            // or 0 for unset fields: a message whose brightness was never set gives null here, not
            // 0.0. headerFields is converted with no check. The repeated sensors and installedApps
            // lists have no has-check, so a message with none gives empty lists, never null.
            return ProfileEndpointModel(
                headerFields = HeaderFieldsModel.instanceFromProtoStructure(profileEndpoint.headerFields),
                bundleId = if (profileEndpoint.hasBundleId()) profileEndpoint.bundleId else null,
                bundleVersion = if (profileEndpoint.hasBundleVersion()) profileEndpoint.bundleVersion else null,
                deviceName = if (profileEndpoint.hasDeviceName()) profileEndpoint.deviceName else null,
                storageInfo = if (profileEndpoint.hasStorageInfo()) StorageInfoModel.instanceFromProtoStructure(profileEndpoint.storageInfo) else null,
                battery = if (profileEndpoint.hasBattery()) BatteryModel.instanceFromProtoStructure(profileEndpoint.battery) else null,
                bluetooth = if (profileEndpoint.hasBluetooth()) BluetoothModel.instanceFromProtoStructure(profileEndpoint.bluetooth) else null,
                wifi = if (profileEndpoint.hasWifi()) WifiModel.instanceFromProtoStructure(profileEndpoint.wifi) else null,
                carrier = if (profileEndpoint.hasCarrier()) CarrierModel.instanceFromProtoStructure(profileEndpoint.carrier) else null,
                locale = if (profileEndpoint.hasLocale()) LocaleModel.instanceFromProtoStructure(profileEndpoint.locale) else null,
                brightness = if (profileEndpoint.hasBrightness()) profileEndpoint.brightness else null,
                device = if (profileEndpoint.hasDevice()) profileEndpoint.device else null,
                output = if (profileEndpoint.hasOutput()) OutputModel.instanceFromProtoStructure(profileEndpoint.output) else null,
                micStatus = if (profileEndpoint.hasMicStatus()) profileEndpoint.micStatus else null,
                model = if (profileEndpoint.hasModel()) profileEndpoint.model else null,
                manufacturer = if (profileEndpoint.hasManufacturer()) profileEndpoint.manufacturer else null,
                board = if (profileEndpoint.hasBoard()) profileEndpoint.board else null,
                brand = if (profileEndpoint.hasBrand()) profileEndpoint.brand else null,
                product = if (profileEndpoint.hasProduct()) profileEndpoint.product else null,
                osVersion = if (profileEndpoint.hasOsVersion()) profileEndpoint.osVersion else null,
                sensors = profileEndpoint.sensorsList.map { SensorModel.instanceFromProtoStructure(it) },
                installedApps = profileEndpoint.installedAppsList.map { InstalledAppModel.instanceFromProtoStructure(it) }
            )
        }
    }

    // Returns null if the proto message could not be built.
    fun getProtoStructure(): Profile.ProfileEndpoint? {
        try {
            val result = Profile.ProfileEndpoint.newBuilder()
            // headerFields is set with no null check. Protobuf setters reject null, so a null from
            // its conversion throws, the catch below handles it, and the whole method returns
            // null.
            result.setHeaderFields(headerFields.getProtoStructure())
            bundleId?.let { result.setBundleId(it) }
            bundleVersion?.let { result.setBundleVersion(it) }
            deviceName?.let { result.setDeviceName(it) }
            // A nested field is written only when both the model and its converted proto are
            // non-null. A nested conversion that yields null drops just that field, not the whole
            // message.
            storageInfo?.let { storageInfo.protoStructure?.let { result.setStorageInfo(it) } }
            battery?.let { battery.protoStructure?.let { result.setBattery(it) } }
            bluetooth?.let { bluetooth.protoStructure?.let { result.setBluetooth(it) } }
            wifi?.let { wifi.getProtoStructure()?.let { result.setWifi(it) } }
            carrier?.let { carrier.protoStructure?.let { result.setCarrier(it) } }
            locale?.let { locale.protoStructure?.let { result.setLocale(it) } }
            brightness?.let { result.setBrightness(it) }
            device?.let { result.setDevice(it) }
            output?.let { output.getProtoStructure()?.let { result.setOutput(it) } }
            micStatus?.let { result.setMicStatus(it) }
            model?.let { result.setModel(it) }
            manufacturer?.let { result.setManufacturer(it) }
            board?.let { result.setBoard(it) }
            brand?.let { result.setBrand(it) }
            product?.let { result.setProduct(it) }
            osVersion?.let { result.setOsVersion(it) }
            // Each sensor converts on its own, and items whose conversion gives null are skipped.
            // So the proto list can be shorter than sensors: three models with one failing give
            // two entries.
            sensors?.forEach {
                it.getProtoStructure()?.let { sensor -> result.addSensors(sensor) }
            }
            // Installed apps follow the same rule as sensors: each null conversion is skipped
            // rather than failing the message.
            installedApps?.forEach {
                it.protoStructure?.let { app -> result.addInstalledApps(app) }
            }
            // build() and every setter above run inside the try, so any exception they throw ends
            // in a null return instead of reaching the caller.
            return result.build()
        } catch (e: Exception) {}
        // Reached only after an exception, since the try block returns on success.
        return null
    }
}
