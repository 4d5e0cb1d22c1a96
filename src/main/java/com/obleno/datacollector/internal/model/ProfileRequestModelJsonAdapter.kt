/*
 * Converts ProfileRequestModel to and from a JSON object with Moshi. fromJson matches each key
 * against the options table and uses the returned index to pick a delegate adapter. It collects
 * values in local nullable variables and builds the model only after the object closes. The eight
 * leading keys are required: an explicit null fails during the read, and an absent key fails at
 * construction. toJson writes all 29 keys in the same fixed order, so output always follows the
 * table's order whatever order the input had.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ProfileRequestModelJsonAdapter(moshi: Moshi) : JsonAdapter<ProfileRequestModel>() {
    /**
     * The position of each name is the index that selectName returns and the when branches in
     * fromJson dispatch on. For example, "Timestamp" is index 6. Inserting, removing or reordering
     * a name shifts every later index, so the branches must change with it. Matching is exact and
     * case-sensitive, so "listenerID" would not match "ListenerID".
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "ListenerID",
        "LimitAdTracking",
        "PlayerID",
        "InstallationID",
        "SchemaVersion",
        "ClientVersion",
        "Timestamp",
        "GDPR-Consent-Value",
        "bundleId",
        "bundleVersion",
        "deviceName",
        "storageInfo",
        "battery",
        "bluetooth",
        "wifi",
        "carrier",
        "locale",
        "brightness",
        "device",
        "output",
        "micStatus",
        "model",
        "manufacturer",
        "board",
        "brand",
        "product",
        "osVersion",
        "sensors",
        "installedApps"
    )

    /**
     * This single non-null String adapter serves all five required string keys (ListenerID,
     * PlayerID, InstallationID, ClientVersion, GDPR-Consent-Value), even though the lookup label
     * names only listenerID.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(), "listenerID"
    )

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
        Boolean::class.java,
        emptySet(), "limitAdTracking"
    )

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.java,
        emptySet(), "schemaVersion"
    )

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(
        Long::class.java,
        emptySet(), "timestamp"
    )

    /**
     * Same String type as stringAdapter but typed nullable, and shared by the ten optional string
     * keys from bundleId through osVersion.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(), "bundleId"
    )

    private val storageInfoModelAdapter: JsonAdapter<StorageInfoModel> = moshi.adapter(
        StorageInfoModel::class.java,
        emptySet(), "storageInfo"
    )

    private val batteryModelAdapter: JsonAdapter<BatteryModel?> = moshi.adapter(
        BatteryModel::class.java,
        emptySet(), "battery"
    )

    private val bluetoothModelAdapter: JsonAdapter<BluetoothModel?> = moshi.adapter(
        BluetoothModel::class.java,
        emptySet(), "bluetooth"
    )

    private val wifiModelAdapter: JsonAdapter<WifiModel?> = moshi.adapter(
        WifiModel::class.java,
        emptySet(), "wifi"
    )

    private val carrierModelAdapter: JsonAdapter<CarrierModel?> = moshi.adapter(
        CarrierModel::class.java,
        emptySet(), "carrier"
    )

    private val localeModelAdapter: JsonAdapter<LocaleModel> = moshi.adapter(
        LocaleModel::class.java,
        emptySet(), "locale"
    )

    /**
     * Using javaObjectType asks Moshi for the boxed Double adapter, whose standard form accepts
     * JSON null, so an absent brightness and a null brightness both decode to null.
     */
    private val doubleAdapter: JsonAdapter<Double?> = moshi.adapter(
        Double::class.javaObjectType,
        emptySet(), "brightness"
    )

    private val outputModelAdapter: JsonAdapter<OutputModel?> = moshi.adapter(
        OutputModel::class.java,
        emptySet(), "output"
    )

    /**
     * Boxed Int for the same reason as doubleAdapter. This differs from intAdapter, which is
     * looked up with the primitive Int class for the required SchemaVersion.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(
        Int::class.javaObjectType,
        emptySet(), "micStatus"
    )

    /**
     * newParameterizedType builds the runtime type List<SensorModel>, so Moshi returns a
     * collection adapter that decodes each element through the SensorModel adapter.
     */
    private val sensorModelListAdapter: JsonAdapter<List<SensorModel>?> = moshi.adapter(
        Types.newParameterizedType(
            List::class.java, SensorModel::class.java
        ),
        emptySet(), "sensors"
    )

    private val installedAppModelListAdapter: JsonAdapter<List<InstalledAppModel>?> = moshi.adapter(
        Types.newParameterizedType(
            List::class.java, InstalledAppModel::class.java
        ),
        emptySet(), "installedApps"
    )

    override fun fromJson(reader: JsonReader): ProfileRequestModel {
        // Every slot starts null, so a null after the loop means the key never appeared. If a key
        // appears twice, the later value overwrites the earlier one.
        var limitAdTracking: Boolean? = null
        var schemaVersion: Int? = null
        var timestamp: Long? = null
        var listenerID: String? = null
        var playerID: String? = null
        var installationID: String? = null
        var clientVersion: String? = null
        var gdprConsentValue: String? = null
        var bundleId: String? = null
        var bundleVersion: String? = null
        var deviceName: String? = null
        var storageInfo: StorageInfoModel? = null
        var battery: BatteryModel? = null
        var bluetooth: BluetoothModel? = null
        var wifi: WifiModel? = null
        var carrier: CarrierModel? = null
        var locale: LocaleModel? = null
        var brightness: Double? = null
        var device: String? = null
        var output: OutputModel? = null
        var micStatus: Int? = null
        var model: String? = null
        var manufacturer: String? = null
        var board: String? = null
        var brand: String? = null
        var product: String? = null
        var osVersion: String? = null
        var sensors: List<SensorModel>? = null
        var installedApps: List<InstalledAppModel>? = null
        // Input must be a JSON object; any other top-level token makes the reader throw here.
        reader.beginObject()
        while (reader.hasNext()) {
            // Returns the key's index in options, or -1 for a key not in the table.
            when (reader.selectName(options)) {
                // Required keys fail at once on an explicit JSON null, and the error carries both
                // the Kotlin name and the JSON key.
                0 -> listenerID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("listenerID", "ListenerID", reader)
                1 ->  limitAdTracking = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("limitAdTracking", "LimitAdTracking", reader)
                2 -> playerID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("playerID", "PlayerID", reader)
                3 -> installationID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("installationID", "InstallationID", reader)
                4 ->  schemaVersion = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("schemaVersion", "SchemaVersion", reader)
                5 -> clientVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("clientVersion", "ClientVersion", reader)
                6 -> timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp", "Timestamp", reader)
                7 -> gdprConsentValue = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("gdprConsentValue", "GDPR-Consent-Value", reader)
                // Optional keys accept both null and absence, and either case leaves the slot
                // null.
                8 -> bundleId = nullableStringAdapter.fromJson(reader)
                9 -> bundleVersion = nullableStringAdapter.fromJson(reader)
                10 -> deviceName = nullableStringAdapter.fromJson(reader)
                11 -> storageInfo = storageInfoModelAdapter.fromJson(reader)
                12 -> battery = batteryModelAdapter.fromJson(reader)
                13 -> bluetooth = bluetoothModelAdapter.fromJson(reader)
                14 -> wifi = wifiModelAdapter.fromJson(reader)
                15 -> carrier = carrierModelAdapter.fromJson(reader)
                16 -> locale = localeModelAdapter.fromJson(reader)
                17 -> brightness = doubleAdapter.fromJson(reader)
                18 -> device = nullableStringAdapter.fromJson(reader)
                19 -> output = outputModelAdapter.fromJson(reader)
                20 -> micStatus = nullableIntAdapter.fromJson(reader)
                21 -> model = nullableStringAdapter.fromJson(reader)
                22 -> manufacturer = nullableStringAdapter.fromJson(reader)
                23 -> board = nullableStringAdapter.fromJson(reader)
                24 -> brand = nullableStringAdapter.fromJson(reader)
                25 -> product = nullableStringAdapter.fromJson(reader)
                26 -> osVersion = nullableStringAdapter.fromJson(reader)
                27 -> sensors = sensorModelListAdapter.fromJson(reader)
                28 -> installedApps = installedAppModelListAdapter.fromJson(reader)
                -1 -> {
                    // Unknown keys are consumed, name first and then the whole value (including
                    // nested objects or arrays), so extra fields are ignored instead of breaking
                    // the parse.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Closing the object before construction means the reader is positioned after this object
        // even when a required key turns out to be missing.
        reader.endObject()
        // Required fields are checked in argument order, so only the first missing one is
        // reported. For example, with both PlayerID and Timestamp absent, the error names
        // playerID.
        return ProfileRequestModel(
            listenerID = listenerID ?: throw Util.missingProperty("listenerID", "ListenerID", reader),
            limitAdTracking = limitAdTracking ?: throw Util.missingProperty("limitAdTracking", "LimitAdTracking", reader),
            playerID = playerID ?: throw Util.missingProperty("playerID", "PlayerID", reader),
            installationID = installationID ?: throw Util.missingProperty("installationID", "InstallationID", reader),
            schemaVersion = schemaVersion ?: throw Util.missingProperty("schemaVersion", "SchemaVersion", reader),
            clientVersion = clientVersion ?: throw Util.missingProperty("clientVersion", "ClientVersion", reader),
            timestamp = timestamp ?: throw Util.missingProperty("timestamp", "Timestamp", reader),
            gdprConsentValue = gdprConsentValue ?: throw Util.missingProperty("gdprConsentValue", "GDPR-Consent-Value", reader),
            bundleId = bundleId,
            bundleVersion = bundleVersion,
            deviceName = deviceName,
            storageInfo = storageInfo,
            battery = battery,
            bluetooth = bluetooth,
            wifi = wifi,
            carrier = carrier,
            locale = locale,
            brightness = brightness,
            device = device,
            output = output,
            micStatus = micStatus,
            model = model,
            manufacturer = manufacturer,
            board = board,
            brand = brand,
            product = product,
            osVersion = osVersion,
            sensors = sensors,
            installedApps = installedApps
        )
    }

    /**
     * Rejects a null model outright. Callers that may pass null must use the nullSafe() wrapper
     * named in the message.
     */
    override fun toJson(writer: JsonWriter, value_: ProfileRequestModel?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Each name call must be followed by exactly one value write. Keys are written in options
        // order, with the eight required keys first.
        writer.beginObject()
        writer.name("ListenerID")
        stringAdapter.toJson(writer, value_.listenerID)
        writer.name("LimitAdTracking")
        booleanAdapter.toJson(writer, value_.limitAdTracking)
        writer.name("PlayerID")
        stringAdapter.toJson(writer, value_.playerID)
        writer.name("InstallationID")
        stringAdapter.toJson(writer, value_.installationID)
        writer.name("SchemaVersion")
        intAdapter.toJson(writer, value_.schemaVersion)
        writer.name("ClientVersion")
        stringAdapter.toJson(writer, value_.clientVersion)
        writer.name("Timestamp")
        longAdapter.toJson(writer, value_.timestamp)
        writer.name("GDPR-Consent-Value")
        stringAdapter.toJson(writer, value_.gdprConsentValue)
        writer.name("bundleId")
        // Optional nulls go to the delegate unchanged. Whether the key then appears with null or
        // is dropped depends on the writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value_.bundleId)
        writer.name("bundleVersion")
        nullableStringAdapter.toJson(writer, value_.bundleVersion)
        writer.name("deviceName")
        nullableStringAdapter.toJson(writer, value_.deviceName)
        writer.name("storageInfo")
        storageInfoModelAdapter.toJson(writer, value_.storageInfo)
        writer.name("battery")
        batteryModelAdapter.toJson(writer, value_.battery)
        writer.name("bluetooth")
        bluetoothModelAdapter.toJson(writer, value_.bluetooth)
        writer.name("wifi")
        wifiModelAdapter.toJson(writer, value_.wifi)
        writer.name("carrier")
        carrierModelAdapter.toJson(writer, value_.carrier)
        writer.name("locale")
        localeModelAdapter.toJson(writer, value_.locale)
        writer.name("brightness")
        doubleAdapter.toJson(writer, value_.brightness)
        writer.name("device")
        nullableStringAdapter.toJson(writer, value_.device)
        writer.name("output")
        outputModelAdapter.toJson(writer, value_.output)
        writer.name("micStatus")
        nullableIntAdapter.toJson(writer, value_.micStatus)
        writer.name("model")
        nullableStringAdapter.toJson(writer, value_.model)
        writer.name("manufacturer")
        nullableStringAdapter.toJson(writer, value_.manufacturer)
        writer.name("board")
        nullableStringAdapter.toJson(writer, value_.board)
        writer.name("brand")
        nullableStringAdapter.toJson(writer, value_.brand)
        writer.name("product")
        nullableStringAdapter.toJson(writer, value_.product)
        writer.name("osVersion")
        nullableStringAdapter.toJson(writer, value_.osVersion)
        writer.name("sensors")
        sensorModelListAdapter.toJson(writer, value_.sensors)
        writer.name("installedApps")
        installedAppModelListAdapter.toJson(writer, value_.installedApps)
        writer.endObject()
    }

    /**
     * Gives a readable label for logs and debugging that names the model this adapter handles.
     */
    override fun toString(): String {
        val sb: StringBuilder = StringBuilder(41)
        sb.append("GeneratedJsonAdapter(").append("ProfileRequestModel").append(')')
        return sb.toString()
    }
}
