/*
 * Converts ShakeParams to and from JSON objects for Moshi, with its Int, Long and Boolean adapters
 * taken from the Moshi instance passed in. fromJson stores each known value in a local and clears
 * that field's bit in a mask. The mask then picks either the plain constructor or the synthetic
 * defaults constructor, which is found by reflection once and cached. toJson always writes all
 * five keys.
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
internal class ShakeParamsJsonAdapter(moshi: Moshi) : JsonAdapter<ShakeParams>() {
  /**
   * The key order here fixes the index that selectName returns, and the when branches in fromJson
   * depend on it; the first key is shakesCount, not the property name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("shakesCount", "frequency",
      "extendableTimeInMillis", "initialInactivityTimeInMillis", "vibrate")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "shakeCount")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "extendableTimeInMillis")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "vibrate")

  @Volatile
  private var constructorRef: Constructor<ShakeParams>? = null

  override fun fromJson(reader: JsonReader): ShakeParams {
    // These are placeholders: a field whose key is absent keeps its mask bit set, so the defaults
    // constructor ignores the placeholder and uses the declared default.
    var shakeCount: Int? = 0
    var frequency: Int? = 0
    var extendableTimeInMillis: Long? = 0L
    var initialInactivityTimeInMillis: Long? = 0L
    var vibrate: Boolean? = false
    // Starts with all bits set; bits 0 to 4 stand for the five constructor parameters in order.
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
          // A JSON null throws instead of falling back to the default.
          shakeCount = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("shakeCount", "shakesCount", reader)
          // Clears bit 0; a repeated key overwrites the value, and clearing the bit again changes
          // nothing.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          frequency = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("frequency", "frequency", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          extendableTimeInMillis = longAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("extendableTimeInMillis", "extendableTimeInMillis", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          initialInactivityTimeInMillis = longAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("initialInactivityTimeInMillis",
              "initialInactivityTimeInMillis", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          vibrate = booleanAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("vibrate", "vibrate", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
      }
    }
    reader.endObject()
    // 0xffffffe0 means bits 0 to 4 are all cleared, so every key was present.
    if (mask0 == 0xffffffe0.toInt()) {
      // All parameters with defaults are non-null, call the constructor directly.
      return ShakeParams(
        shakeCount = shakeCount as Int,
        frequency = frequency as Int,
        extendableTimeInMillis = extendableTimeInMillis as Long,
        initialInactivityTimeInMillis = initialInactivityTimeInMillis as Long,
        vibrate = vibrate as Boolean
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<ShakeParams> = this.constructorRef ?:
          ShakeParams::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Set bits in mask0 tell the constructor which arguments to replace with defaults. For
      // example, input holding only vibrate gives 0xffffffef, so shakeCount and frequency become
      // -1, extendable time 10000 and initial inactivity 0. The trailing null fills the marker
      // parameter.
      return localConstructor.newInstance(
        shakeCount,
        frequency,
        extendableTimeInMillis,
        initialInactivityTimeInMillis,
        vibrate,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ShakeParams?) {
    // Wrapping with nullSafe() writes a JSON null instead of reaching this throw.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("shakesCount")
    intAdapter.toJson(writer, value_.shakeCount)
    writer.name("frequency")
    intAdapter.toJson(writer, value_.frequency)
    writer.name("extendableTimeInMillis")
    longAdapter.toJson(writer, value_.extendableTimeInMillis)
    writer.name("initialInactivityTimeInMillis")
    longAdapter.toJson(writer, value_.initialInactivityTimeInMillis)
    writer.name("vibrate")
    booleanAdapter.toJson(writer, value_.vibrate)
    writer.endObject()
  }

  /**
   * A capacity of 33 is the exact length of GeneratedJsonAdapter(ShakeParams).
   */
  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("ShakeParams").append(')') }
}
