/*
 * Converts ConfigMercuryAnalyticsPlugin to and from JSON for Moshi. fromJson starts from the data
 * class defaults, matches each name against the three-entry options table by index, and skips
 * unknown names along with their values. toJson always writes all three fields.
 */
package com.obleno.mercury.plugin.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * GENERATED CODE STARTS HERE:
 */
class ConfigMercuryAnalyticsPluginJsonAdapter(moshi: Moshi) :
  JsonAdapter<ConfigMercuryAnalyticsPlugin>() {
  /**
   * The order matters here, because selectName returns the position of a matched name and the when
   * branches below rely on those positions.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("enabled", "mercuryEndpoint",
      "eventBatchSize")

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.java, emptySet(), "enabled")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "mercuryEndpoint")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "eventBatchSize")

  override fun fromJson(reader: JsonReader): ConfigMercuryAnalyticsPlugin {
    // Keys absent from the JSON keep these defaults, so {"enabled":true} gives an empty endpoint
    // and a batch size of 25.
    var enabled: Boolean? = false
    var mercuryEndpoint: String? = ""
    var eventBatchSize: Int? = 25
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for any known key throws instead of falling back to the default.
        0 -> enabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enabled",
            "enabled", reader)
        1 -> mercuryEndpoint = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "mercuryEndpoint", "mercuryEndpoint", reader)
        2 -> eventBatchSize = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "eventBatchSize", "eventBatchSize", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys are consumed whole, so extra fields in the config do not break parsing.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // No range or URL check happens here; the values pass through exactly as they were read.
    return ConfigMercuryAnalyticsPlugin(
        enabled = enabled ?: false,
        mercuryEndpoint = mercuryEndpoint ?: "",
        eventBatchSize = eventBatchSize ?: 25
    )
  }

  override fun toJson(writer: JsonWriter, value_: ConfigMercuryAnalyticsPlugin?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("enabled")
    booleanAdapter.toJson(writer, value_.enabled)
    writer.name("mercuryEndpoint")
    stringAdapter.toJson(writer, value_.mercuryEndpoint)
    writer.name("eventBatchSize")
    intAdapter.toJson(writer, value_.eventBatchSize)
    writer.endObject()
  }

  /**
   * The 50 is only the builder's starting capacity, and the result is fixed text that names the
   * adapter.
   */
  override fun toString(): String = buildString(50) {
      append("GeneratedJsonAdapter(").append("ConfigMercuryAnalyticsPlugin").append(')') }
}
/**
 * GENERATED CODE ENDS HERE.
 */
