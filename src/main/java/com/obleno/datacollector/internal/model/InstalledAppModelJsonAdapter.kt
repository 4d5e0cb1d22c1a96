/*
 * Reads and writes InstalledAppModel as a JSON object with the keys name and installed. name is
 * required and may not be null, while installed is optional: a missing key and an explicit null
 * both give a null flag.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class InstalledAppModelJsonAdapter(moshi: Moshi) :
  JsonAdapter<InstalledAppModel>() {

  private val options: JsonReader.Options = JsonReader.Options.of("name", "installed")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  /**
   * javaObjectType asks for the boxed Boolean adapter, which accepts JSON null, unlike the
   * primitive boolean adapter used for required flags.
   */
  private val booleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "installed")

  override fun fromJson(reader: JsonReader): InstalledAppModel {
    var name: String? = null
    var installed: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        // There is no null check on this branch, because a null installed value is valid for the
        // model.
        1 -> installed = booleanAdapter.fromJson(reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return InstalledAppModel(
        name = name ?: throw Util.missingProperty("name", "name", reader),
        installed = installed
    )
  }

  override fun toJson(writer: JsonWriter, value: InstalledAppModel?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("installed")
    // A null installed value is written as JSON null; under Moshi's default writer settings, which
    // do not serialize nulls, the installed key is then left out entirely.
    booleanAdapter.toJson(writer, value.installed)
    writer.endObject()
  }

  override fun toString(): String = buildString(39) {
    append("GeneratedJsonAdapter(").append("InstalledAppModel").append(')')
  }
}
