/*
 * Converts ConfigAccelerometer to and from a JSON object with a single frequency key. fromJson
 * reads the object and records in a bitmask whether frequency appeared, then builds the object
 * either directly or through the defaults constructor. toJson writes the field back out.
 */
package com.obleno.datacollector.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ConfigAccelerometerJsonAdapter(moshi: Moshi) : JsonAdapter<ConfigAccelerometer>() {
  private val options: JsonReader.Options = JsonReader.Options.of("frequency")

  private val frequencyAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "frequency")

  @Volatile
  private var constructorCache: Constructor<ConfigAccelerometer>? = null

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("ConfigAccelerometer").append(')') }

  override fun fromJson(reader: JsonReader): ConfigAccelerometer {
    // The 0 is only a placeholder: when frequency is absent, the mask makes the constructor apply
    // 45 instead.
    var frequency: Int? = 0
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null here throws rather than falling back to the default, and a repeated key
          // overwrites the earlier value.
          frequency = frequencyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("frequency",
              "frequency", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: a frequency key clears bit 0, turning -1 into 0xfffffffe, so the direct path runs;
    // an empty object keeps -1 and takes the default.
    return if (mask0 == 0xfffffffe.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      ConfigAccelerometer(
          frequency = frequency as Int
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<ConfigAccelerometer> =
          this.constructorCache ?: ConfigAccelerometer::class.java.getDeclaredConstructor(
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
          ).also { this.constructorCache = it }
      localConstructor.newInstance(
          frequency,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ConfigAccelerometer?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("frequency")
    frequencyAdapter.toJson(writer, value_.frequency)
    writer.endObject()
  }
}
