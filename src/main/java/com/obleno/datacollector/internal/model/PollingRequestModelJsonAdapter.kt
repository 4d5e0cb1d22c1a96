/*
 * Converts PollingRequestModel to and from a JSON object with Moshi, using eighteen fixed key
 * names. fromJson matches each key against the options table by index and decodes the value with
 * that field's adapter. It then checks that all eight mandatory fields were present before it
 * builds the model. toJson writes the same keys in the same order, each through the adapter the
 * reader uses for it.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Objects

class PollingRequestModelJsonAdapter(moshi: Moshi) : JsonAdapter<PollingRequestModel>() {
    /**
     * The position of each name here is the index that selectName returns, so the when branches in
     * fromJson rely on this exact order. Keys match case-sensitively, so "listenerID" in the input
     * would not match index 0.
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
        "wifi",
        "micStatus",
        "output",
        "battery",
        "bluetooth",
        "adInfos",
        "brightness",
        "uiMode",
        "audioSession",
        "permissions"
    )
    /**
     * The trailing name argument only labels the field in Moshi's lookup diagnostics. This one
     * String adapter decodes four mandatory fields.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "listenerID")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "limitAdTracking")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "schemaVersion")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "timestamp")
    private val wifiModelAdapter: JsonAdapter<WifiModel> = moshi.adapter(WifiModel::class.java, emptySet(), "wifi")
    /**
     * javaObjectType gives the boxed Int so a JSON null can decode to null. micStatus and uiMode
     * share this one adapter.
     */
    private val integerAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "micStatus")
    private val outputModelAdapter: JsonAdapter<OutputModel?> = moshi.adapter(OutputModel::class.java, emptySet(), "output")
    private val batteryModelAdapter: JsonAdapter<BatteryModel> = moshi.adapter(BatteryModel::class.java, emptySet(), "battery")
    private val bluetoothModelAdapter: JsonAdapter<BluetoothModel> = moshi.adapter(BluetoothModel::class.java, emptySet(), "bluetooth")
    private val adInfoModelAdapter: JsonAdapter<AdInfoModel> = moshi.adapter(AdInfoModel::class.java, emptySet(), "adInfos")
    private val doubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType, emptySet(), "brightness")
    private val audioSessionModelAdapter: JsonAdapter<AudioSessionModel?> = moshi.adapter(AudioSessionModel::class.java, emptySet(), "audioSession")
    private val permissionsAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "permissions")

    /**
     * Throws a JsonDataException if a mandatory key is absent or explicitly null; the exact
     * message depends on which of the two cases occurs.
     */
    override fun fromJson(reader: JsonReader): PollingRequestModel {
        reader.beginObject()

        // Initialize mandatory fields with temporary holders
        var listenerID: String? = null
        var limitAdTracking: Boolean? = null
        var playerID: String? = null
        var installationID: String? = null
        var schemaVersion: Int? = null
        var clientVersion: String? = null
        var timestamp: Long? = null
        var gdprConsentValue: String? = null

        // Initialize optional fields with null
        var wifi: WifiModel? = null
        var micStatus: Int? = null
        var output: OutputModel? = null
        var battery: BatteryModel? = null
        var bluetooth: BluetoothModel? = null
        var adInfos: AdInfoModel? = null
        var brightness: Double? = null
        var uiMode: Int? = null
        var audioSession: AudioSessionModel? = null
        var permissions: String? = null

        // A repeated key is decoded again and its last value wins; for a mandatory key, every
        // occurrence must still be non-null.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null for a mandatory key fails here, at its own position in the
                // stream, rather than in the missing-property checks after the loop.
                0 -> listenerID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("listenerID", "ListenerID", reader)
                1 -> limitAdTracking = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("limitAdTracking", "LimitAdTracking", reader)
                2 -> playerID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("playerID", "PlayerID", reader)
                3 -> installationID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("installationID", "InstallationID", reader)
                4 -> schemaVersion = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("schemaVersion", "SchemaVersion", reader)
                5 -> clientVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("clientVersion", "ClientVersion", reader)
                6 -> timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp", "Timestamp", reader)
                7 -> gdprConsentValue = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("gdprConsentValue", "GDPR-Consent-Value", reader)
                // Optional fields take whatever their adapter returns, so {"wifi":null} and an
                // absent "wifi" both leave wifi null without an error.
                8 -> wifi = wifiModelAdapter.fromJson(reader)
                9 -> micStatus = integerAdapter.fromJson(reader)
                10 -> output = outputModelAdapter.fromJson(reader)
                11 -> battery = batteryModelAdapter.fromJson(reader)
                12 -> bluetooth = bluetoothModelAdapter.fromJson(reader)
                13 -> adInfos = adInfoModelAdapter.fromJson(reader)
                14 -> brightness = doubleAdapter.fromJson(reader)
                15 -> uiMode = integerAdapter.fromJson(reader)
                16 -> audioSession = audioSessionModelAdapter.fromJson(reader)
                17 -> permissions = permissionsAdapter.fromJson(reader)
                -1 -> {
                    // selectName does not consume an unmatched name, so skipName must run first
                    // and skipValue then discards the value, including any nested object or array.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        // The reader's path reported by the missing-property errors below refers to the position
        // after this object.
        reader.endObject()

        // By here, all non-nullable, mandatory fields should be non-null
        listenerID ?: throw Util.missingProperty("listenerID", "ListenerID", reader)
        // A Kotlin local var checked with ?: throw is smart-cast to non-null afterwards, which
        // lets the constructor call take these values as non-nullable. For example, input lacking
        // "Timestamp" fails at the timestamp check even if every other key is valid.
        limitAdTracking ?: throw Util.missingProperty("limitAdTracking", "LimitAdTracking", reader)
        playerID ?: throw Util.missingProperty("playerID", "PlayerID", reader)
        installationID ?: throw Util.missingProperty("installationID", "InstallationID", reader)
        schemaVersion ?: throw Util.missingProperty("schemaVersion", "SchemaVersion", reader)
        clientVersion ?: throw Util.missingProperty("clientVersion", "ClientVersion", reader)
        timestamp ?: throw Util.missingProperty("timestamp", "Timestamp", reader)
        gdprConsentValue ?: throw Util.missingProperty("gdprConsentValue", "GDPR-Consent-Value", reader)

        // Construct the object with the mandatory and optional fields
        return PollingRequestModel(
            listenerID = listenerID,
            limitAdTracking = limitAdTracking,
            playerID = playerID,
            installationID = installationID,
            schemaVersion = schemaVersion,
            clientVersion = clientVersion,
            timestamp = timestamp,
            gdprConsentValue = gdprConsentValue,
            wifi = wifi,
            micStatus = micStatus,
            output = output,
            battery = battery,
            bluetooth = bluetooth,
            adInfos = adInfos,
            brightness = brightness,
            uiMode = uiMode,
            audioSession = audioSession,
            permissions = permissions
        )
    }

    /**
     * Fields are written in the same order as the options table; the writer's own settings decide
     * how null values come out.
     */
    override fun toJson(writer: JsonWriter, value: PollingRequestModel?) {
        // A null model fails at once with a NullPointerException carrying this message, before
        // anything is written.
        val value_ = Objects.requireNonNull(value, "value_ was null! Wrap in .nullSafe() to write nullable values.")!!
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
        writer.name("wifi")
        wifiModelAdapter.toJson(writer, value_.wifi)
        writer.name("micStatus")
        integerAdapter.toJson(writer, value_.micStatus)
        writer.name("output")
        outputModelAdapter.toJson(writer, value_.output)
        writer.name("battery")
        batteryModelAdapter.toJson(writer, value_.battery)
        writer.name("bluetooth")
        bluetoothModelAdapter.toJson(writer, value_.bluetooth)
        writer.name("adInfos")
        adInfoModelAdapter.toJson(writer, value_.adInfos)
        writer.name("brightness")
        doubleAdapter.toJson(writer, value_.brightness)
        writer.name("uiMode")
        integerAdapter.toJson(writer, value_.uiMode)
        writer.name("audioSession")
        audioSessionModelAdapter.toJson(writer, value_.audioSession)
        writer.name("permissions")
        permissionsAdapter.toJson(writer, value_.permissions)
        writer.endObject()
    }

    /**
     * The initial capacity 41 equals the result's length: 21 characters for
     * "GeneratedJsonAdapter(", 19 for "PollingRequestModel", and 1 for ")".
     */
    override fun toString(): String {
        return StringBuilder(41).append("GeneratedJsonAdapter(").append("PollingRequestModel").append(')').toString()
    }
}
