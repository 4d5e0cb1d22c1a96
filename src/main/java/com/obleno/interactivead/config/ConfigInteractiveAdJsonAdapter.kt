/*
 * Reads and writes ConfigInteractiveAd as a JSON object with five keys. fromJson reads each known
 * key with a typed adapter, rejects explicit nulls, and clears one mask bit per key read. When all
 * five keys were seen, it calls the primary constructor. Otherwise it invokes and caches the
 * synthetic default-arguments constructor, so absent keys take the class defaults. toJson writes
 * every property, with speech written as a nested object.
 */
package com.obleno.interactivead.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ConfigInteractiveAdJsonAdapter(moshi: Moshi) : JsonAdapter<ConfigInteractiveAd>() {
  private val options: JsonReader.Options = JsonReader.Options.of("enabled",
      "enableAWSTranscriber", "maxMicOpen", "ignoreSilenceDuration", "speech")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
      emptySet(), "enabled")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter<Double>(Double::class.java,
      emptySet(), "maxMicOpen")

  /**
   * The map type is built with Types.newParameterizedType, so speech values come back as whatever
   * Moshi produces for Any.
   */
  private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any>> =
      moshi.adapter<Map<String, Any>>(Types.newParameterizedType(MutableMap::class.java,
      String::class.java, Any::class.java), emptySet(), "speech")

  @Volatile
  private var constructorRef: Constructor<ConfigInteractiveAd>? = null

  override fun toString(): String = "GeneratedJsonAdapter(ConfigInteractiveAd)"

  override fun fromJson(reader: JsonReader): ConfigInteractiveAd {
    // These placeholders reach the constructor only when their key is absent. In that case the
    // matching mask bit stays set, so the declared default replaces the placeholder (for example,
    // maxMicOpen becomes 10.0, not 0.0).
    var enabled: Boolean? = false
    var enableAWSTranscriber: Boolean? = false
    var maxMicOpen: Double? = 0.0
    var ignoreSilenceDuration: Boolean? = false
    // Bit i stands for constructor parameter i, from 0 for enabled to 4 for speech, and all bits
    // start set.
    var mask0 = -1
    var speech: Map<String, Any>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Unknown keys are skipped, and a repeated key overwrites the earlier value.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          enabled = booleanAdapter.fromJson(reader)
          // Each of the five keys throws on an explicit JSON null, because none of the properties
          // is nullable.
          if (enabled == null) {
            throw Util.unexpectedNull("enabled", "enabled", reader)
          }
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          enableAWSTranscriber = booleanAdapter.fromJson(reader)
          if (enableAWSTranscriber == null) {
            throw Util.unexpectedNull("enableAWSTranscriber", "enableAWSTranscriber", reader)
          }
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          maxMicOpen = doubleAdapter.fromJson(reader)
          if (maxMicOpen == null) {
            throw Util.unexpectedNull("maxMicOpen", "maxMicOpen", reader)
          }
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          ignoreSilenceDuration = booleanAdapter.fromJson(reader)
          if (ignoreSilenceDuration == null) {
            throw Util.unexpectedNull("ignoreSilenceDuration", "ignoreSilenceDuration", reader)
          }
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          speech = mapOfStringAnyAdapter.fromJson(reader)
          if (speech == null) {
            throw Util.unexpectedNull("speech", "speech", reader)
          }
          mask0 = mask0 and 0xffffffef.toInt()
        }
      }
    }
    reader.endObject()
    // 0xffffffe0 has the low five bits cleared, meaning every key was present and the plain
    // constructor can be used.
    if (mask0 == 0xffffffe0.toInt()) {
      return ConfigInteractiveAd(
          enabled = enabled as Boolean,
          enableAWSTranscriber = enableAWSTranscriber as Boolean,
          maxMicOpen = maxMicOpen as Double,
          ignoreSilenceDuration = ignoreSilenceDuration as Boolean,
          speech = speech as Map<String, Any>
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      var constructorRef = this.constructorRef
      if (constructorRef == null) {
        // These parameter types must match the synthetic constructor exactly: three booleans and a
        // double as primitives, then Map, the int mask and the marker. Otherwise the lookup throws
        // NoSuchMethodException.
        constructorRef = ConfigInteractiveAd::class.java.getDeclaredConstructor(Boolean::class.java,
            Boolean::class.java, Double::class.java, Boolean::class.java, MutableMap::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = constructorRef
      }
      // For example, {"enabled":false} leaves mask0 at 0xfffffffe. Enabled becomes false, and the
      // rest take their defaults: transcriber off, maxMicOpen 10.0, ignoreSilenceDuration true and
      // an empty speech map.
      return constructorRef.newInstance(
          enabled,
          enableAWSTranscriber,
          maxMicOpen,
          ignoreSilenceDuration,
          speech,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ConfigInteractiveAd?) {
    if (value_ == null) {
      // Null is refused here, so callers must wrap the adapter with nullSafe() to write nullable
      // values.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All five keys are always written, in constructor order, whatever their values.
    writer.beginObject()
    writer.name("enabled")
    booleanAdapter.toJson(writer, value_.enabled)
    writer.name("enableAWSTranscriber")
    booleanAdapter.toJson(writer, value_.enableAWSTranscriber)
    writer.name("maxMicOpen")
    doubleAdapter.toJson(writer, value_.maxMicOpen)
    writer.name("ignoreSilenceDuration")
    booleanAdapter.toJson(writer, value_.ignoreSilenceDuration)
    writer.name("speech")
    mapOfStringAnyAdapter.toJson(writer, value_.speech)
    writer.endObject()
  }
}
