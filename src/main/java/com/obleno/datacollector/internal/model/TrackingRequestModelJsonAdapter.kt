/*
 * Reads and writes TrackingRequestModel as a JSON object with Moshi, using the wire names from the
 * model's @Json annotations. The options table fixes an index for each name, and fromJson maps
 * each index to a typed sub-adapter and a local variable. It builds the model only after the
 * object ends, while toJson writes the same nine names in a fixed order. Sub-adapters are fetched
 * once in the constructor and shared by every call. Every property except gps is required and
 * non-null.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TrackingRequestModelJsonAdapter(moshi: Moshi) : JsonAdapter<TrackingRequestModel>() {

  /**
   * Order matters: selectName returns a name's position in this list, and the when branches in
   * fromJson rely on these exact indexes, so inserting a name means renumbering those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ListenerID", "LimitAdTracking",
      "PlayerID", "InstallationID", "SchemaVersion", "ClientVersion", "Timestamp",
      "GDPR-Consent-Value", "gps")

  /**
   * Shared by all five String properties; the trailing name is only used to label errors.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "listenerID")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "limitAdTracking")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "schemaVersion")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "timestamp")

  /**
   * Declared nullable because gps is the only optional property; its branch stores whatever this
   * adapter returns, including null.
   */
  private val gpsModelAdapter: JsonAdapter<GpsModel?> = moshi.adapter(GpsModel::class.java,
      emptySet(), "gps")

  override fun fromJson(reader: JsonReader): TrackingRequestModel {
    // Locals start as null so that after the loop null means the name never appeared; a repeated
    // name simply overwrites the earlier value.
    var listenerID: String? = null
    var limitAdTracking: Boolean? = null
    var playerID: String? = null
    var installationID: String? = null
    var schemaVersion: Int? = null
    var clientVersion: String? = null
    var timestamp: Long? = null
    var gdprConsentValue: String? = null
    var gps: GpsModel? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for a required property fails here at once, while a property that
        // is absent fails later, in the constructor call.
        0 -> listenerID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("listenerID",
            "ListenerID", reader)
        1 -> limitAdTracking = booleanAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("limitAdTracking", "LimitAdTracking", reader)
        2 -> playerID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("playerID",
            "PlayerID", reader)
        3 -> installationID = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("installationID", "InstallationID", reader)
        4 -> schemaVersion = intAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("schemaVersion", "SchemaVersion", reader)
        5 -> clientVersion = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("clientVersion", "ClientVersion", reader)
        6 -> timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp",
            "Timestamp", reader)
        7 -> gdprConsentValue = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("gdprConsentValue", "GDPR-Consent-Value", reader)
        8 -> gps = gpsModelAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown names, such as "Extra": 1, are skipped together with their whole value, nested
          // objects included, so extra fields do not break parsing.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: an object with every key except Timestamp gets through the loop but throws
    // missingProperty for timestamp here; a missing gps just gives a model with gps = null.
    return TrackingRequestModel(
        listenerID = listenerID ?: throw Util.missingProperty("listenerID", "ListenerID", reader),
        limitAdTracking = limitAdTracking ?: throw Util.missingProperty("limitAdTracking",
            "LimitAdTracking", reader), playerID = playerID ?: throw Util.missingProperty(
            "playerID", "PlayerID", reader), installationID = installationID ?: throw
            Util.missingProperty("installationID", "InstallationID", reader), schemaVersion =
            schemaVersion ?: throw Util.missingProperty("schemaVersion", "SchemaVersion",
            reader), clientVersion = clientVersion ?: throw
            Util.missingProperty("clientVersion", "ClientVersion", reader), timestamp =
            timestamp ?: throw Util.missingProperty("timestamp", "Timestamp", reader),
        gdprConsentValue = gdprConsentValue ?: throw Util.missingProperty("gdprConsentValue",
            "GDPR-Consent-Value", reader), gps = gps)
  }

  override fun toJson(writer: JsonWriter, value: TrackingRequestModel?) {
    if (value == null) {
      // A null model is rejected rather than written as JSON null.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ListenerID")
    stringAdapter.toJson(writer, value.listenerID)
    writer.name("LimitAdTracking")
    booleanAdapter.toJson(writer, value.limitAdTracking)
    writer.name("PlayerID")
    stringAdapter.toJson(writer, value.playerID)
    writer.name("InstallationID")
    stringAdapter.toJson(writer, value.installationID)
    writer.name("SchemaVersion")
    intAdapter.toJson(writer, value.schemaVersion)
    writer.name("ClientVersion")
    stringAdapter.toJson(writer, value.clientVersion)
    writer.name("Timestamp")
    longAdapter.toJson(writer, value.timestamp)
    writer.name("GDPR-Consent-Value")
    stringAdapter.toJson(writer, value.gdprConsentValue)
    // The gps name is always written; what is emitted for a null gps is left to the gps adapter.
    writer.name("gps")
    gpsModelAdapter.toJson(writer, value.gps)
    writer.endObject()
  }

  /**
   * 42 is only a StringBuilder capacity hint; the text is the same for every instance.
   */
  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("TrackingRequestModel").append(')')
    }
}
