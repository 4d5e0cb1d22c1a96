/*
 * Reads and writes ConfigTracking as a JSON object with the keys enabled, dataFormat and
 * minUploadInterval, passing each value to an adapter taken from the Moshi instance. fromJson
 * records in a bit mask which keys appeared. When any key is missing, it builds the object through
 * the data class's synthetic defaults constructor so the declared defaults apply. toJson always
 * writes all three keys in a fixed order.
 */
package com.obleno.datacollector.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi-generated JSON adapter for [ConfigTracking].
 */
class ConfigTrackingJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ConfigTracking>() {
  /**
   * selectName returns index 0, 1 or 2, which picks the matching case in fromJson and the matching
   * mask bit.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("enabled", "dataFormat",
      "minUploadInterval")

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.java, emptySet(), "enabled")

  private val dataFormatAdapter: JsonAdapter<DataFormatEnum> =
      moshi.adapter(DataFormatEnum::class.java, emptySet(), "dataFormat")

  private val doubleAdapter: JsonAdapter<Double> =
      moshi.adapter(Double::class.java, emptySet(), "minUploadInterval")

  /**
   * The defaults constructor is found by reflection on the first incomplete input and then reused.
   */
  @Volatile
  private var constructorRef: Constructor<ConfigTracking>? = null

  override fun fromJson(reader: JsonReader): ConfigTracking {
    // These starting values are only placeholders: for a missing key the mask bit stays set and
    // the constructor uses the declared default instead.
    var enabled: Boolean? = false
    var dataFormat: DataFormatEnum? = null
    var minUploadInterval: Double? = 0.0
    // -1 has every bit set, so each parameter counts as absent until its key is read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          enabled = booleanAdapter.fromJson(reader)
          // An explicit JSON null is rejected, not treated as absent, so it never falls back to
          // the default.
          if (enabled == null) {
            throw Util.unexpectedNull("enabled", "enabled", reader)
          }
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          dataFormat = dataFormatAdapter.fromJson(reader)
          if (dataFormat == null) {
            throw Util.unexpectedNull("dataFormat", "dataFormat", reader)
          }
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          minUploadInterval = doubleAdapter.fromJson(reader)
          if (minUploadInterval == null) {
            throw Util.unexpectedNull("minUploadInterval", "minUploadInterval", reader)
          }
          mask0 = mask0 and 0xfffffffb.toInt()
        }
      }
    }
    reader.endObject()
    // Only bits 0 to 2 are ever cleared, so 0xfffffff8 means all three keys were read.
    if (mask0 == 0xfffffff8.toInt()) {
      // All fields are present, so call the primary constructor directly.
      return ConfigTracking(
          enabled = enabled!!,
          dataFormat = dataFormat!!,
          minUploadInterval = minUploadInterval!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor to fill in
      // the absent parameters
      @Suppress("DEPRECATION")
      val localConstructor: Constructor<ConfigTracking> = this.constructorRef ?:
          ConfigTracking::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
              DataFormatEnum::class.java, Double::class.javaPrimitiveType, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // For example, input with only enabled gives mask 0xfffffffe. Bits 1 and 2 stay set, so
      // dataFormat becomes JSON and minUploadInterval becomes 600.0.
      return localConstructor.newInstance(
          enabled,
          dataFormat,
          minUploadInterval,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: ConfigTracking?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("enabled")
    booleanAdapter.toJson(writer, value.enabled)
    writer.name("dataFormat")
    dataFormatAdapter.toJson(writer, value.dataFormat)
    writer.name("minUploadInterval")
    doubleAdapter.toJson(writer, value.minUploadInterval)
    writer.endObject()
  }

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("ConfigTracking").append(')')
  }
}
