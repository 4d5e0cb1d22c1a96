/*
 * Reads and writes BatteryModel as a JSON object with keys level, status and charging, and hands
 * each value to a per-type Moshi adapter looked up once at construction. fromJson matches keys
 * through a prebuilt options table and skips unknown keys. It rejects both an explicit JSON null
 * and a missing key with Moshi errors. toJson writes all three keys in a fixed order.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class BatteryModelJsonAdapter(moshi: Moshi) : JsonAdapter<BatteryModel>() {
  /**
   * The position of each name here sets the 0, 1 and 2 branches in fromJson, so reordering these
   * names would route values into the wrong variables.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("level", "status", "charging")

  private val levelAdapter: JsonAdapter<Double> = moshi.adapter<Double>(Double::class.java,
      emptySet(), "level")

  private val statusAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "status")

  private val chargingAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
      emptySet(), "charging")

  override fun fromJson(reader: JsonReader): BatteryModel {
    // A local still null after the loop means its key never appeared, which the constructor call
    // below turns into a missing-property error.
    var level: Double? = null
    var status: String? = null
    var charging: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> level = levelAdapter.fromJson(reader) ?: throw Util.unexpectedNull("level", "level",
            reader)
        1 -> status = statusAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
            "status", reader)
        2 -> charging = chargingAdapter.fromJson(reader) ?: throw Util.unexpectedNull("charging",
            "charging", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return BatteryModel(
        level = level ?: throw Util.missingProperty("level", "level", reader),
        status = status ?: throw Util.missingProperty("status", "status", reader),
        charging = charging ?: throw Util.missingProperty("charging", "charging", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: BatteryModel?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("level")
    levelAdapter.toJson(writer, value_.level)
    writer.name("status")
    statusAdapter.toJson(writer, value_.status)
    writer.name("charging")
    chargingAdapter.toJson(writer, value_.charging)
    writer.endObject()
  }

  /**
   * Capacity 34 is the exact length of the result: 21 characters for the prefix, 12 for the class
   * name and 1 for the parenthesis.
   */
  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("BatteryModel").append(')')
    }
}
