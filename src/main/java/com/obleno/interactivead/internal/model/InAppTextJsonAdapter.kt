/*
 * Reads and writes InAppText as a JSON object through Moshi. fromJson matches each key against a
 * fixed options list, hands the value to a per-type adapter, and clears one bit of a mask for each
 * key it sees. If all four keys appear it calls the primary constructor. Otherwise it looks up,
 * caches and calls the constructor overload that takes the mask and applies declared defaults for
 * every bit still set. toJson writes all four keys in a fixed order.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class InAppTextJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<InAppText>() {
  /**
   * selectName returns indices in this order: 0 content, 1 size, 2 color, 3 alignment, and -1 for
   * any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("content", "size", "color",
      "alignment")

  /**
   * Serves both content and alignment; the last argument only names the property in error
   * messages.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter<String?>(String::class.java, emptySet(), "content")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter<Double>(Double::class.javaPrimitiveType,
      emptySet(), "size")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "color")

  /**
   * Filled on the first read that lacks a key; volatile so other threads see it, and a race only
   * repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<InAppText>? = null

  public override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("InAppText").append(')')
  }

  public override fun fromJson(reader: JsonReader): InAppText {
      // All bits start set; each key read clears its bit, e.g. only size and color present gives
      // -1 and ~2 and ~4 = 0xfffffff9.
      var mask0 = -1
      reader.beginObject()
      var content: String? = null
      // Starts at 0.0, not null, so the reflective call can unbox it when size is absent; the
      // default then replaces it.
      var size: Double? = 0.0
      var color: String? = null
      var alignment: String? = null
      while (reader.hasNext()) {
          val _name = reader.selectName(options)
          when (_name) {
              -1 -> {
                  reader.skipName()
                  reader.skipValue()
              }
              0 -> {
                  content = nullableStringAdapter.fromJson(reader)
                  mask0 = mask0 and 0xfffffffe.toInt()
              }
              1 -> {
                  // A JSON null for size or color throws instead of using the default, since both
                  // properties are non-null.
                  size = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("size",
                      "size", reader)
                  mask0 = mask0 and 0xfffffffd.toInt()
              }
              2 -> {
                  color = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("color",
                      "color", reader)
                  mask0 = mask0 and 0xfffffffb.toInt()
              }
              3 -> {
                  alignment = nullableStringAdapter.fromJson(reader)
                  mask0 = mask0 and 0xfffffff7.toInt()
              }
          }
      }
      reader.endObject()
      // Equal only when bits 0 to 3 are all cleared, meaning every key appeared.
      if (mask0 == 0xfffffff0.toInt()) {
          // Non-default values case
          return InAppText(content = content, size = size!!, color = color!!, alignment =
              alignment)
      } else {
          // Has default values case
          val localConstructor: Constructor<InAppText> = this.constructorRef
              ?:
              InAppText::class.java.getDeclaredConstructor(String::class.java,
                  Double::class.javaPrimitiveType, String::class.java, String::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
          // Set bits select defaults for the absent parameters; the trailing null fills the marker
          // argument.
          return localConstructor.newInstance(content, size, color, alignment, mask0, null)
      }
  }

  public override fun toJson(writer: JsonWriter, value_: InAppText?) {
      if (value_ == null) {
          throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
      // Keys are written whether or not they were present when read; null values follow the
      // writer's serializeNulls setting.
      writer.beginObject()
      writer.name("content")
      nullableStringAdapter.toJson(writer, value_.content)
      writer.name("size")
      doubleAdapter.toJson(writer, value_.size)
      writer.name("color")
      stringAdapter.toJson(writer, value_.color)
      writer.name("alignment")
      nullableStringAdapter.toJson(writer, value_.alignment)
      writer.endObject()
  }
}
