/*
 * Converts ConfigDataCollector to and from JSON with the keys enabled, baseURL and endpoints. Each
 * value goes through an adapter obtained from the Moshi instance, so endpoints are handled by
 * whatever adapter Moshi supplies for ConfigEndpoints. fromJson matches keys by their index in
 * options and clears one mask bit per key read. It uses the direct constructor only when all three
 * keys were present. toJson always writes all three keys in a fixed order.
 */
package com.obleno.datacollector.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ConfigDataCollectorJsonAdapter(moshi: Moshi) : JsonAdapter<ConfigDataCollector>() {
  /**
   * The order of these names fixes the indexes 0, 1 and 2 handled in fromJson and the mask bits 0,
   * 1 and 2.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("enabled", "baseURL", "endpoints")

  private val enabledAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "enabled")

  private val baseURLAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "baseURL")

  private val endpointsAdapter: JsonAdapter<ConfigEndpoints> =
      moshi.adapter(ConfigEndpoints::class.java, emptySet(), "endpoints")

  @Volatile
  private var constructorCache: Constructor<ConfigDataCollector>? = null

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("ConfigDataCollector").append(')') }

  override fun fromJson(reader: JsonReader): ConfigDataCollector {
    var enabled: Boolean? = false
    var baseURL: String? = null
    var endpoints: ConfigEndpoints? = null
    // All bits start set, meaning every field uses its default, and each key read clears its bit.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for any of the three keys throws instead of using the default.
          enabled = enabledAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enabled",
              "enabled", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          baseURL = baseURLAdapter.fromJson(reader) ?: throw Util.unexpectedNull("baseURL",
              "baseURL", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          endpoints = endpointsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("endpoints",
              "endpoints", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: with all three keys, bits 0 to 2 are cleared, giving 0xfffffff8 and the direct
    // path. With only baseURL, the mask is 0xfffffffd, so enabled and endpoints take false and
    // ConfigEndpoints().
    return if (mask0 == 0xfffffff8.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      ConfigDataCollector(
          enabled = enabled as Boolean,
          baseURL = baseURL as String,
          endpoints = endpoints as ConfigEndpoints
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<ConfigDataCollector> =
          this.constructorCache ?: ConfigDataCollector::class.java.getDeclaredConstructor(
          Boolean::class.javaPrimitiveType, String::class.java, ConfigEndpoints::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorCache = it }
      localConstructor.newInstance(
          enabled,
          baseURL,
          endpoints,
          mask0,
          null
      )
    }
  }

  /**
   * Writes every field even when it equals its default; a null value throws instead of writing
   * JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: ConfigDataCollector?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("enabled")
    enabledAdapter.toJson(writer, value_.enabled)
    writer.name("baseURL")
    baseURLAdapter.toJson(writer, value_.baseURL)
    writer.name("endpoints")
    endpointsAdapter.toJson(writer, value_.endpoints)
    writer.endObject()
  }
}
