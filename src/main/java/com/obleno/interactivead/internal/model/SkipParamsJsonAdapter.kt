/*
 * Converts SkipParams to and from JSON for Moshi, using the same mask scheme as
 * ShakeParamsJsonAdapter with one bit for its single field. When the key is present, fromJson
 * calls the plain constructor. When it is absent, the mask stays -1 and the call goes through a
 * defaults constructor that is found by reflection and cached.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress(
    "DEPRECATION", "unused", "ArrayInDataClass", "RedundantVisibilityModifier",
    "SyntheticAccessor", "UNCHECKED_CAST"
)
internal class SkipParamsJsonAdapter(moshi: Moshi) : JsonAdapter<SkipParams>() {
  private val options: JsonReader.Options = JsonReader.Options.of("skipOffsetInMillis")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "skipOffsetInMillis")

  @Volatile
  private var constructorRef: Constructor<SkipParams>? = null

  override fun fromJson(reader: JsonReader): SkipParams {
    // This is a placeholder that the defaults constructor ignores when the key is absent.
    var skipOffsetInMillis: Int? = 0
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
          // A JSON null here throws instead of falling back to the default of 0.
          skipOffsetInMillis = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("skipOffsetInMillis", "skipOffsetInMillis", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
      }
    }
    reader.endObject()
    // This equals 0xfffffffe only when bit 0 was cleared, meaning the key appeared at least once.
    if (mask0 == 0xfffffffe.toInt()) {
      // All parameters with defaults are non-null, call the constructor directly.
      return SkipParams(
        skipOffsetInMillis = skipOffsetInMillis as Int
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<SkipParams> = this.constructorRef ?:
          SkipParams::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // With {} as input, mask0 is still -1, so bit 0 is set and skipOffsetInMillis comes out as
      // its default of 0.
      return localConstructor.newInstance(
        skipOffsetInMillis,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: SkipParams?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("skipOffsetInMillis")
    intAdapter.toJson(writer, value_.skipOffsetInMillis)
    writer.endObject()
  }

  /**
   * A capacity of 32 matches the length of GeneratedJsonAdapter(SkipParams).
   */
  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("SkipParams").append(')') }
}
