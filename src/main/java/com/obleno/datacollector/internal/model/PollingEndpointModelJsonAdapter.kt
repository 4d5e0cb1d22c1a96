/*
 * Converts a PollingEndpointModel to and from a JSON object with twelve named properties. Each
 * property goes to a Moshi adapter for its type, and these adapters are built once in the
 * constructor. Reading walks the object's names, matches each one against a fixed option table,
 * and holds the decoded value in a local until the object ends. Writing emits every property in
 * that same table order. Only headerFields is required.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class PollingEndpointModelJsonAdapter(moshi: Moshi) : JsonAdapter<PollingEndpointModel>() {
  /**
   * selectName returns a name's index in this list, or -1 when nothing matches, so this order must
   * match the branch numbers in fromJson. For example, "uiMode" is at index 8 and reaches the
   * branch that assigns uiMode.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("headerFields", "wifi",
      "micStatus", "output", "battery", "bluetooth", "adInfos", "brightness", "uiMode",
      "audioSession", "activityData", "permissions")

  private val headerFieldsAdapter: JsonAdapter<HeaderFieldsModel> =
      moshi.adapter<HeaderFieldsModel>(HeaderFieldsModel::class.java, emptySet(), "headerFields")

  private val wifiAdapter: JsonAdapter<WifiModel> = moshi.adapter<WifiModel>(WifiModel::class.java,
      emptySet(), "wifi")

  /**
   * Asking for the boxed Integer type keeps the value nullable. This one adapter reads and writes
   * both micStatus and uiMode.
   */
  private val integerAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaObjectType,
      emptySet(), "micStatus")

  private val outputAdapter: JsonAdapter<OutputModel> =
      moshi.adapter<OutputModel>(OutputModel::class.java, emptySet(), "output")

  private val batteryAdapter: JsonAdapter<BatteryModel> =
      moshi.adapter<BatteryModel>(BatteryModel::class.java, emptySet(), "battery")

  private val bluetoothAdapter: JsonAdapter<BluetoothModel> =
      moshi.adapter<BluetoothModel>(BluetoothModel::class.java, emptySet(), "bluetooth")

  private val adInfosAdapter: JsonAdapter<AdInfoModel> =
      moshi.adapter<AdInfoModel>(AdInfoModel::class.java, emptySet(), "adInfos")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter<Double>(Double::class.javaObjectType,
      emptySet(), "brightness")

  private val audioSessionAdapter: JsonAdapter<AudioSessionModel> =
      moshi.adapter<AudioSessionModel>(AudioSessionModel::class.java, emptySet(), "audioSession")

  private val activityDataAdapter: JsonAdapter<List<ActivityData>> =
      moshi.adapter<List<ActivityData>>(Types.newParameterizedType(List::class.java,
      ActivityData::class.java), emptySet(), "activityData")

  /**
   * permissions is read as a single string, not as a list.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "permissions")

  override fun fromJson(reader: JsonReader): PollingEndpointModel {
    var headerFields: HeaderFieldsModel? = null
    var wifi: WifiModel? = null
    var micStatus: Int? = null
    var output: OutputModel? = null
    var battery: BatteryModel? = null
    var bluetooth: BluetoothModel? = null
    var adInfos: AdInfoModel? = null
    var brightness: Double? = null
    var uiMode: Int? = null
    var audioSession: AudioSessionModel? = null
    var activityData: List<ActivityData>? = null
    var permissions: String? = null
    reader.beginObject()
    // Each pass consumes one name and its value. A repeated name overwrites the earlier value, so
    // the last occurrence wins.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for headerFields fails here. A missing headerFields fails only
        // after the whole object has been read.
        0 -> headerFields = headerFieldsAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("headerFields", "headerFields", reader)
        1 -> wifi = wifiAdapter.fromJson(reader)
        2 -> micStatus = integerAdapter.fromJson(reader)
        3 -> output = outputAdapter.fromJson(reader)
        4 -> battery = batteryAdapter.fromJson(reader)
        5 -> bluetooth = bluetoothAdapter.fromJson(reader)
        6 -> adInfos = adInfosAdapter.fromJson(reader)
        7 -> brightness = doubleAdapter.fromJson(reader)
        8 -> uiMode = integerAdapter.fromJson(reader)
        9 -> audioSession = audioSessionAdapter.fromJson(reader)
        10 -> activityData = activityDataAdapter.fromJson(reader)
        11 -> permissions = stringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The value must be discarded as well so the reader stays aligned on the next name.
          // Unknown properties are dropped, not kept.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Optional properties that never appeared stay null in the model. headerFields has no
    // fallback, so its absence throws a missing-property error that carries the reader's location.
    return PollingEndpointModel(
        headerFields = headerFields ?: throw Util.missingProperty("headerFields", "headerFields",
            reader),
        wifi = wifi,
        micStatus = micStatus,
        output = output,
        battery = battery,
        bluetooth = bluetooth,
        adInfos = adInfos,
        brightness = brightness,
        uiMode = uiMode,
        audioSession = audioSession,
        activityData = activityData,
        permissions = permissions
    )
  }

  override fun toJson(writer: JsonWriter, value: PollingEndpointModel?) {
    // Callers that may pass null must wrap this adapter with nullSafe(), which writes JSON null
    // itself.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Every key is written, including those with null values, so the output never omits a
    // property. How a null is rendered is left to that property's adapter.
    writer.name("headerFields")
    headerFieldsAdapter.toJson(writer, value.headerFields)
    writer.name("wifi")
    wifiAdapter.toJson(writer, value.wifi)
    writer.name("micStatus")
    integerAdapter.toJson(writer, value.micStatus)
    writer.name("output")
    outputAdapter.toJson(writer, value.output)
    writer.name("battery")
    batteryAdapter.toJson(writer, value.battery)
    writer.name("bluetooth")
    bluetoothAdapter.toJson(writer, value.bluetooth)
    writer.name("adInfos")
    adInfosAdapter.toJson(writer, value.adInfos)
    writer.name("brightness")
    doubleAdapter.toJson(writer, value.brightness)
    writer.name("uiMode")
    integerAdapter.toJson(writer, value.uiMode)
    writer.name("audioSession")
    audioSessionAdapter.toJson(writer, value.audioSession)
    writer.name("activityData")
    activityDataAdapter.toJson(writer, value.activityData)
    writer.name("permissions")
    stringAdapter.toJson(writer, value.permissions)
    writer.endObject()
  }

  /**
   * The capacity of 42 matches the result's length: 21 characters for "GeneratedJsonAdapter(", 20
   * for the model name and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("PollingEndpointModel").append(')') }
}
