/*
 * Maps a ZCConfigLocation to and from a JSON object holding a boolean enabled and an int
 * maxPrecisionDecimals, both handled by primitive adapters from the Moshi instance. fromJson
 * clears one mask bit per key it reads and skips unknown keys. When both keys are present it
 * builds the value directly. Otherwise it invokes the defaults constructor with the mask, so each
 * omitted key takes its declared default. That constructor is resolved once and kept in
 * constructorRef.
 */
package com.obleno.core.zc.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class ZCConfigLocationJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ZCConfigLocation>() {
  private val options: JsonReader.Options = JsonReader.Options.of("enabled",
      "maxPrecisionDecimals")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "enabled")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "maxPrecisionDecimals")

  @Volatile
  private var constructorRef: Constructor<ZCConfigLocation>? = null

  override fun fromJson(reader: JsonReader): ZCConfigLocation {
    // Placeholders are non-null because newInstance unboxes them into the primitive boolean and
    // int parameters; when a key is absent its mask bit stays set and the constructor discards the
    // placeholder for the declared default.
    var enabled: Boolean? = false
    var maxPrecisionDecimals: Int? = 0
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          enabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enabled",
              "enabled", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          maxPrecisionDecimals = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("maxPrecisionDecimals", "maxPrecisionDecimals", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: input {"enabled":false} clears only bit 0, leaving 0xfffffffe, so the reflective
    // call passes (false, 0) and the constructor replaces 0 with 4 for maxPrecisionDecimals.
    if (mask0 == 0xfffffffc.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return ZCConfigLocation(
          enabled = enabled!!,
          maxPrecisionDecimals = maxPrecisionDecimals!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<ZCConfigLocation> = this.constructorRef ?:
          ZCConfigLocation::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(enabled, maxPrecisionDecimals, mask0, null)
    }
  }

  /**
   * Both fields are written even when they equal their defaults, so the output always carries both
   * keys.
   */
  override fun toJson(writer: JsonWriter, value: ZCConfigLocation?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("enabled")
    booleanAdapter.toJson(writer, value.enabled)
    writer.name("maxPrecisionDecimals")
    intAdapter.toJson(writer, value.maxPrecisionDecimals)
    writer.endObject()
  }

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("ZCConfigLocation").append(')') }
}
