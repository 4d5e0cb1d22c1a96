/*
 * Reads and writes CarrierModel as a JSON object that requires name and country and allows
 * operatorCode to be missing or null. Unknown keys are skipped, so extra fields in the input do
 * not fail parsing.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class CarrierModelJsonAdapter(moshi: Moshi) : JsonAdapter<CarrierModel>() {
  private val options: JsonReader.Options = JsonReader.Options.of("name", "country", "operatorCode")

  /**
   * Name and country share this adapter because both are required strings.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "operatorCode")

  override fun fromJson(reader: JsonReader): CarrierModel {
    var name: String? = null
    var country: String? = null
    var operatorCode: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A null value throws unexpectedNull at once, while an absent key throws missingProperty
          // after the loop, so the two cases give different errors.
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
        }
        1 -> {
          country = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("country", "country",
              reader)
        }
        2 -> {
          operatorCode = nullableStringAdapter.fromJson(reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // For input such as {"name":"A","country":"B","extra":1}, selectName returns -1 for
          // extra, and both its name and its value are skipped.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return CarrierModel(
        name = name ?: throw Util.missingProperty("name", "name", reader),
        country = country ?: throw Util.missingProperty("country", "country", reader),
        operatorCode = operatorCode
    )
  }

  /**
   * Throws on a null model instead of writing JSON null; nullable values need a nullSafe wrapper.
   */
  override fun toJson(writer: JsonWriter, value_: CarrierModel?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("country")
    stringAdapter.toJson(writer, value_.country)
    writer.name("operatorCode")
    nullableStringAdapter.toJson(writer, value_.operatorCode)
    writer.endObject()
  }

  /**
   * The capacity equals the appended length: 21 + 12 + 1 = 34.
   */
  override fun toString(): String = buildString(34) {
    append("GeneratedJsonAdapter(").append("CarrierModel").append(')')
  }
}
