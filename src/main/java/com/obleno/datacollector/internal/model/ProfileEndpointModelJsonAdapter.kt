/*
 * Maps ProfileEndpointModel to and from a JSON object with 22 keys, using one adapter per value
 * type that Moshi supplies at construction and that is reused on every call. fromJson walks the
 * object once and matches each key, by its index in the options table, to a local variable. It
 * then builds the model by calling its constructor with every argument named. Only headerFields is
 * required; every other value may be absent or null. toJson writes the same keys in the same order
 * as the options table.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ProfileEndpointModelJsonAdapter(moshi: Moshi) :
    JsonAdapter<ProfileEndpointModel>() {

    /**
     * The position of each name here is the index that selectName returns, so this list and the
     * branches in fromJson must stay in the same order. Inserting a name shifts every later index.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "headerFields",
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
     * The third argument names the property in Moshi's error messages when no adapter can be found
     * for the type.
     */
    private val headerFieldsModelAdapter: JsonAdapter<HeaderFieldsModel> = moshi.adapter(
        HeaderFieldsModel::class.java, emptySet(), "headerFields"
    )

    /**
     * One adapter serves all ten plain string properties: bundleId, bundleVersion, deviceName,
     * device, model, manufacturer, board, brand, product and osVersion.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java, emptySet(), "bundleId"
    )

    private val storageInfoModelAdapter: JsonAdapter<StorageInfoModel?> =
        moshi.adapter(
            StorageInfoModel::class.java, emptySet(), "storageInfo"
        )

    private val batteryModelAdapter: JsonAdapter<BatteryModel?> = moshi.adapter(
        BatteryModel::class.java, emptySet(), "battery"
    )

    private val bluetoothModelAdapter: JsonAdapter<BluetoothModel?> =
        moshi.adapter(
            BluetoothModel::class.java, emptySet(), "bluetooth"
        )

    private val wifiModelAdapter: JsonAdapter<WifiModel?> = moshi.adapter(
        WifiModel::class.java, emptySet(), "wifi"
    )

    private val carrierModelAdapter: JsonAdapter<CarrierModel?> = moshi.adapter(
        CarrierModel::class.java, emptySet(), "carrier"
    )

    private val localeModelAdapter: JsonAdapter<LocaleModel?> = moshi.adapter(
        LocaleModel::class.java, emptySet(), "locale"
    )

    /**
     * The boxed Double class is requested instead of the primitive so that JSON null can be read
     * into the nullable brightness. micStatus below uses a boxed Int for the same reason.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(
            Double::class.javaObjectType, emptySet(), "brightness"
        )

    private val outputModelAdapter: JsonAdapter<OutputModel?> = moshi.adapter(
        OutputModel::class.java, emptySet(), "output"
    )

    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "micStatus")

    /**
     * newParameterizedType builds the type List<SensorModel>, so Moshi supplies a list adapter
     * that reads each element with the SensorModel adapter.
     */
    private val nullableListOfSensorModelAdapter: JsonAdapter<List<SensorModel>?> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                SensorModel::class.java
            ),
            emptySet(), "sensors"
        )

    private val nullableListOfInstalledAppModelAdapter: JsonAdapter<List<InstalledAppModel>?> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                InstalledAppModel::class.java
            ),
            emptySet(), "installedApps"
        )

    /**
     * Each local starts as null, so a key absent from the JSON leaves its property null. A key
     * that appears twice keeps its later value.
     */
    override fun fromJson(reader: JsonReader): ProfileEndpointModel {
        var headerFields: HeaderFieldsModel? = null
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

        // beginObject fails unless the next token starts an object, so a top-level array or null
        // cannot be read here.
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    headerFields = headerFieldsModelAdapter.fromJson(reader)
                    // An explicit JSON null for headerFields fails here and reports the JSON path.
                    // An absent key fails only after the loop, through missingProperty.
                    if (headerFields == null) {
                        throw Util.unexpectedNull(
                            "headerFields", "headerFields", reader
                        )
                    }
                }
                // The remaining values are stored as read, so a JSON null and an absent key both
                // produce null.
                1 -> bundleId = nullableStringAdapter.fromJson(reader)
                2 -> bundleVersion = nullableStringAdapter.fromJson(reader)
                3 -> deviceName = nullableStringAdapter.fromJson(reader)
                4 -> storageInfo = storageInfoModelAdapter.fromJson(reader)
                5 -> battery = batteryModelAdapter.fromJson(reader)
                6 -> bluetooth = bluetoothModelAdapter.fromJson(reader)
                7 -> wifi = wifiModelAdapter.fromJson(reader)
                8 -> carrier = carrierModelAdapter.fromJson(reader)
                9 -> locale = localeModelAdapter.fromJson(reader)
                10 -> brightness = nullableDoubleAdapter.fromJson(reader)
                11 -> device = nullableStringAdapter.fromJson(reader)
                12 -> output = outputModelAdapter.fromJson(reader)
                13 -> micStatus = nullableIntAdapter.fromJson(reader)
                14 -> model = nullableStringAdapter.fromJson(reader)
                15 -> manufacturer = nullableStringAdapter.fromJson(reader)
                16 -> board = nullableStringAdapter.fromJson(reader)
                17 -> brand = nullableStringAdapter.fromJson(reader)
                18 -> product = nullableStringAdapter.fromJson(reader)
                19 -> osVersion = nullableStringAdapter.fromJson(reader)
                20 -> sensors = nullableListOfSensorModelAdapter.fromJson(reader)
                21 -> installedApps = nullableListOfInstalledAppModelAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both calls are needed: skipName consumes the unmatched key, and skipValue
                    // consumes its whole value, including nested objects or arrays. This leaves
                    // the reader at the next key.
                    reader.skipValue()
                }
            }
        }
        // Consuming the closing brace leaves the reader just after this object, ready for any
        // enclosing adapter.
        reader.endObject()
        // Every constructor parameter is passed explicitly, so no default declared on the class is
        // used and no reflection is needed.
        return ProfileEndpointModel(
            headerFields = headerFields ?: throw Util.missingProperty(
                "headerFields", "headerFields", reader
            ),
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

    override fun toJson(writer: JsonWriter, value: ProfileEndpointModel?) {
        // Null is rejected here instead of being written as JSON null. The nullable parameter type
        // comes only from the JsonAdapter signature.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("headerFields")
        // headerFields is written first and every other key follows in options order. Null values
        // still go through their adapters, and whether the key then appears depends on the
        // writer's serializeNulls setting.
        headerFieldsModelAdapter.toJson(writer, value.headerFields)
        writer.name("bundleId")
        nullableStringAdapter.toJson(writer, value.bundleId)
        writer.name("bundleVersion")
        nullableStringAdapter.toJson(writer, value.bundleVersion)
        writer.name("deviceName")
        nullableStringAdapter.toJson(writer, value.deviceName)
        writer.name("storageInfo")
        storageInfoModelAdapter.toJson(writer, value.storageInfo)
        writer.name("battery")
        batteryModelAdapter.toJson(writer, value.battery)
        writer.name("bluetooth")
        bluetoothModelAdapter.toJson(writer, value.bluetooth)
        writer.name("wifi")
        wifiModelAdapter.toJson(writer, value.wifi)
        writer.name("carrier")
        carrierModelAdapter.toJson(writer, value.carrier)
        writer.name("locale")
        localeModelAdapter.toJson(writer, value.locale)
        writer.name("brightness")
        nullableDoubleAdapter.toJson(writer, value.brightness)
        writer.name("device")
        nullableStringAdapter.toJson(writer, value.device)
        writer.name("output")
        outputModelAdapter.toJson(writer, value.output)
        writer.name("micStatus")
        nullableIntAdapter.toJson(writer, value.micStatus)
        writer.name("model")
        nullableStringAdapter.toJson(writer, value.model)
        writer.name("manufacturer")
        nullableStringAdapter.toJson(writer, value.manufacturer)
        writer.name("board")
        nullableStringAdapter.toJson(writer, value.board)
        writer.name("brand")
        nullableStringAdapter.toJson(writer, value.brand)
        writer.name("product")
        nullableStringAdapter.toJson(writer, value.product)
        writer.name("osVersion")
        nullableStringAdapter.toJson(writer, value.osVersion)
        writer.name("sensors")
        // The list adapter built from newParameterizedType writes each element in turn.
        nullableListOfSensorModelAdapter.toJson(writer, value.sensors)
        writer.name("installedApps")
        nullableListOfInstalledAppModelAdapter.toJson(writer, value.installedApps)
        writer.endObject()
    }

    override fun toString(): String {
        // The capacity of 42 equals the length of GeneratedJsonAdapter(ProfileEndpointModel).
        return buildString(42) {
            append("GeneratedJsonAdapter(").append("ProfileEndpointModel")
            append(')')
        }
    }
}
