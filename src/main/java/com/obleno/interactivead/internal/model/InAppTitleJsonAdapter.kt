/*
 * Reads and writes InAppTitle as a JSON object through Moshi. fromJson matches keys against a
 * two-entry options list and clears one mask bit per key seen. It calls the primary constructor
 * when both keys appear. Otherwise it calls a cached reflective constructor overload that takes
 * the mask and fills in defaults for the missing keys.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class InAppTitleJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<InAppTitle>() {
  /**
   * selectName returns 0 for text, 1 for color and -1 for anything else, which is skipped.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("text", "color")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter<String?>(String::class.java, emptySet(), "text")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "color")

  @Volatile
  private var constructorRef: Constructor<InAppTitle>? = null

  public override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("InAppTitle").append(')')
  }

  public override fun fromJson(reader: JsonReader): InAppTitle {
      // Bit 0 marks text and bit 1 marks color; a cleared bit means the key was read.
      var mask0 = -1
      reader.beginObject()
      var text: String? = null
      var color: String? = null
      while (reader.hasNext()) {
          val _name = reader.selectName(options)
          when (_name) {
              -1 -> {
                  reader.skipName()
                  reader.skipValue()
              }
              0 -> {
                  text = nullableStringAdapter.fromJson(reader)
                  mask0 = mask0 and 0xfffffffe.toInt()
              }
              1 -> {
                  // An explicit JSON null for color throws rather than falling back to the
                  // default.
                  color = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("color",
                      "color", reader)
                  mask0 = mask0 and 0xfffffffd.toInt()
              }
          }
      }
      reader.endObject()
      // Only both keys present gives 0xfffffffc; e.g. text alone leaves 0xfffffffe and takes the
      // default branch.
      if (mask0 == 0xfffffffc.toInt()) {
          // Non-default values case
          return InAppTitle(text = text, color = color!!)
      } else {
          // Has default values case
          val localConstructor: Constructor<InAppTitle> = this.constructorRef
              ?:
              InAppTitle::class.java.getDeclaredConstructor(String::class.java, String::class.java,
              Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                  this.constructorRef = it }
          // A null color is passed here when color was absent; its set mask bit makes the
          // constructor use the default.
          return localConstructor.newInstance(text, color, mask0, null)
      }
  }

  public override fun toJson(writer: JsonWriter, value_: InAppTitle?) {
      if (value_ == null) {
          throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("text")
      nullableStringAdapter.toJson(writer, value_.text)
      writer.name("color")
      stringAdapter.toJson(writer, value_.color)
      writer.endObject()
  }
}
