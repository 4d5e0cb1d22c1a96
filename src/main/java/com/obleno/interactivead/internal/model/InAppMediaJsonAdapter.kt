package com.obleno.interactivead.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Generated Moshi adapter that reads and writes [InAppMedia] as a JSON object.
 */
@Suppress("UncheckedCast")
@SuppressWarnings("all")
internal class InAppMediaJsonAdapter(moshi: Moshi) : JsonAdapter<InAppMedia>() {
  /** Contains the JSON names of the properties read by this adapter. */
  private val nameOptions: JsonReader.Options = JsonReader.Options.of("URL", "size")
  /**
   * One nullable String adapter reads and writes both "URL" and "size", since both properties are
   * String?.
   */
  private val urlAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "url")
  @Volatile
  private var constructorRef: Constructor<InAppMedia>? = null

  /**
   * 32 is the exact length of "GeneratedJsonAdapter(InAppMedia)".
   */
  override fun toString(): String = buildString(32) {
    append("GeneratedJsonAdapter(").append("InAppMedia").append(')')
  }

  override fun fromJson(reader: JsonReader): InAppMedia {
    var mask0 = -1
    var url: String? = null
    var size: String? = null

    reader.beginObject()

    while (reader.hasNext()) {
      when (reader.selectName(nameOptions)) {
        // Bit 0 is cleared even when the JSON value is null, so an explicit null replaces any
        // default for url.
        0 -> url = urlAdapter.fromJson(reader).also { mask0 = mask0 and 0xfffffffe.toInt() }
        1 -> size = urlAdapter.fromJson(reader).also { mask0 = mask0 and 0xfffffffd.toInt() }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }

    reader.endObject()

    // Both bits 0 and 1 cleared gives 0xfffffffc; any other mask means a field was absent, and its
    // default must come from the synthetic constructor.
    if (mask0 == 0xfffffffc.toInt()) {
      return InAppMedia(url, size)
    } else {
      // Reflectively invokes the synthetic defaults constructor with the parsed values and the mask.
      // The constructor is cached to avoid repeated reflection lookups.
      val result = constructorRef ?: InAppMedia::class.java.getDeclaredConstructor(
          String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
          .also { constructorRef = it }
      return result.newInstance(url, size, mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: InAppMedia?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("URL")
    urlAdapter.toJson(writer, value_.url)
    writer.name("size")
    urlAdapter.toJson(writer, value_.size)
    writer.endObject()
  }
}
