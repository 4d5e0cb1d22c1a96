/*
 * Converts ConfigGyroscope to and from a JSON object with one frequency member, delegating the
 * number itself to Moshi's Int adapter. fromJson records in a bit mask whether frequency appeared.
 * If it did, fromJson uses the plain constructor; otherwise it uses a cached reflective
 * constructor that applies the declared default.
 */
package com.obleno.datacollector.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ConfigGyroscopeJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ConfigGyroscope>() {
  private val options: JsonReader.Options = JsonReader.Options.of("frequency")

  private val frequencyAdapter: JsonAdapter<Int> =
      moshi.adapter(Int::class.java, emptySet(), "frequency")

  @Volatile
  private var constructorRef: Constructor<ConfigGyroscope>? = null

  override fun fromJson(reader: JsonReader): ConfigGyroscope {
    // Seeded with 0 so the reflective call has a value for its primitive Int parameter; that value
    // is ignored there because bit 0 of the mask stays set.
    var frequency: Int? = 0
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          frequency = frequencyAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("frequency", "frequency", reader)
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
    // Reading frequency clears bit 0, giving 0xfffffffe; an object such as {} or {"x":1} leaves
    // the mask at -1 and takes the reflective path.
    if (mask0 == 0xfffffffe.toInt()) {
      // All parameters present, call the primary constructor.
      return ConfigGyroscope(
        frequency = frequency!!
      )
    }
    // Reflectively invoke the synthetic defaults constructor.
    val localConstructor: Constructor<ConfigGyroscope> = this.constructorRef ?:
        ConfigGyroscope::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    // With mask -1 the synthetic constructor substitutes the declared default for frequency.
    return localConstructor.newInstance(frequency, mask0, /*DefaultConstructorMarker*/null)
  }

  override fun toJson(writer: JsonWriter, value_: ConfigGyroscope?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("frequency")
    frequencyAdapter.toJson(writer, value_.frequency)
    writer.endObject()
  }

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("ConfigGyroscope").append(')')
    }
}
