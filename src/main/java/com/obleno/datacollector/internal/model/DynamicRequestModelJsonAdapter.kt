/*
 * Converts DynamicRequestModel to and from JSON through Moshi, using fixed JSON key names that
 * differ in case and spelling from the Kotlin property names. Reading walks the object key by key,
 * matches each key against a table of eleven names, delegates each value to a per-type adapter
 * held in a field, and builds the model only after the whole object is consumed. Writing emits
 * every key in one fixed order. Nine properties are required and non-null, while the two sensor
 * lists may be absent or null.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class DynamicRequestModelJsonAdapter(
        moshi: Moshi
) : JsonAdapter<DynamicRequestModel>() {
  /**
   * The position of each name is the index that selectName returns in fromJson, so reordering this
   * list means renumbering the when branches there; for example "Timestamp" is index 6.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ListenerID",
      "LimitAdTracking", "PlayerID", "InstallationID", "SchemaVersion", "ClientVersion",
      "Timestamp", "GDPR-Consent-Value", "firstEntryEpoch", "acc", "gyro")

  /**
   * One string adapter is shared by all five string properties; the last argument only names a
   * property for Moshi's error reporting.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "listenerID")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "limitAdTracking")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "schemaVersion")

  /**
   * Shared by both timestamp and firstEntryEpoch.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "timestamp")

  /**
   * Serves both the acc and gyro lists.
   */
  private val sensorDataListAdapter: JsonAdapter<List<SensorDataModel>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, SensorDataModel::class.java),
          emptySet(), "acc")

  override fun toString(): String = buildString(41) {
    append("GeneratedJsonAdapter(").append("DynamicRequestModel").append(')')
  }

  /**
   * Each value is kept in a nullable local so an absent key can be told apart from a present one;
   * if a key repeats, the later value overwrites the earlier.
   */
  override fun fromJson(reader: JsonReader): DynamicRequestModel {
    var listenerID: String? = null
    var limitAdTracking: Boolean? = null
    var playerID: String? = null
    var installationID: String? = null
    var schemaVersion: Int? = null
    var clientVersion: String? = null
    var timestamp: Long? = null
    var gdprConsentValue: String? = null
    var firstEntryEpoch: Long? = null
    var acc: List<SensorDataModel>? = null
    var gyro: List<SensorDataModel>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Returns the key's index in options, or -1 for a key not listed there.
      when (reader.selectName(options)) {
        // An explicit JSON null for a required property fails at once, and the error names both
        // the Kotlin property and the JSON key.
        0 -> listenerID = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("listenerID", "ListenerID", reader)
        1 -> limitAdTracking = booleanAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("limitAdTracking", "LimitAdTracking", reader)
        2 -> playerID = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("playerID", "PlayerID", reader)
        3 -> installationID = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("installationID", "InstallationID", reader)
        4 -> schemaVersion = intAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("schemaVersion", "SchemaVersion", reader)
        5 -> clientVersion = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("clientVersion", "ClientVersion", reader)
        6 -> timestamp = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("timestamp", "Timestamp", reader)
        7 -> gdprConsentValue = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("gdprConsentValue", "GDPR-Consent-Value", reader)
        8 -> firstEntryEpoch = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("firstEntryEpoch", "firstEntryEpoch", reader)
        // No null check here, so acc and gyro accept a JSON null as well as absence.
        9 -> acc = sensorDataListAdapter.fromJson(reader)
        10 -> gyro = sensorDataListAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the name and its value must be consumed so the reader lands on the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Missing required keys are only detected here, after the whole object is read; when several
    // are missing, the first in this argument order (ListenerID first) is reported.
    return DynamicRequestModel(
        listenerID = listenerID ?: throw Util.missingProperty("listenerID", "ListenerID", reader),
        limitAdTracking = limitAdTracking ?: throw Util.missingProperty("limitAdTracking",
            "LimitAdTracking", reader), playerID = playerID ?: throw Util.missingProperty("playerID",
        "PlayerID", reader),
        installationID = installationID ?: throw Util.missingProperty("installationID",
            "InstallationID", reader), schemaVersion = schemaVersion ?: throw
        Util.missingProperty("schemaVersion", "SchemaVersion", reader),
        clientVersion = clientVersion ?: throw Util.missingProperty("clientVersion",
            "ClientVersion", reader), timestamp = timestamp ?: throw
        Util.missingProperty("timestamp", "Timestamp", reader),
        gdprConsentValue = gdprConsentValue ?: throw
        Util.missingProperty("gdprConsentValue", "GDPR-Consent-Value", reader),
        firstEntryEpoch = firstEntryEpoch ?: throw Util.missingProperty("firstEntryEpoch",
            "firstEntryEpoch", reader), acc = acc, gyro = gyro)
  }

  /**
   * A null model is rejected rather than written as JSON null; callers that need nulls wrap this
   * adapter with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: DynamicRequestModel?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    // Keys are written in this fixed order whatever order they were read in, and every key,
    // including acc and gyro, is always written.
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

    writer.name("firstEntryEpoch")
    longAdapter.toJson(writer, value_.firstEntryEpoch)

    writer.name("acc")
    sensorDataListAdapter.toJson(writer, value_.acc)

    writer.name("gyro")
    sensorDataListAdapter.toJson(writer, value_.gyro)

    writer.endObject()
  }
}
