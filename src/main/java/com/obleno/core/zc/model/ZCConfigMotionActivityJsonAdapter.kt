/*
 * Reads and writes ZCConfigMotionActivity as an object with the single maxNumberOfActivities key,
 * which is optional when reading. fromJson keeps the value it finds and otherwise returns the
 * instance from the no-argument constructor. toJson always writes the key from the instance.
 */
package com.obleno.core.zc.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class ZCConfigMotionActivityJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ZCConfigMotionActivity>() {
  private val options: JsonReader.Options = JsonReader.Options.of("maxNumberOfActivities")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "maxNumberOfActivities")

  override fun fromJson(reader: JsonReader): ZCConfigMotionActivity {
    var maxNumberOfActivities: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A duplicate key keeps the last value read, since each match simply overwrites the local
        // variable.
        0 -> maxNumberOfActivities = intAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("maxNumberOfActivities", "maxNumberOfActivities", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // For example, {"maxNumberOfActivities":5} returns ZCConfigMotionActivity(5), while {} or a
    // body with only unknown keys returns ZCConfigMotionActivity() with its default.
    reader.endObject()
    // An absent key keeps the constructor's default.
    return maxNumberOfActivities?.let { ZCConfigMotionActivity(it) } ?: ZCConfigMotionActivity()
  }

  override fun toJson(writer: JsonWriter, value: ZCConfigMotionActivity?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("maxNumberOfActivities")
    intAdapter.toJson(writer, value.maxNumberOfActivities)
    writer.endObject()
  }

  /**
   * The capacity 44 is the built text's length: 21 for the prefix, 22 for the class name and 1 for
   * the closing parenthesis.
   */
  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("ZCConfigMotionActivity").append(')') }
}
