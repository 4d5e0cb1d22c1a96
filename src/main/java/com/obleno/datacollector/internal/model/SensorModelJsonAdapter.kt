/*
 * Reads and writes SensorModel as a JSON object with one member per property. fromJson reads
 * members in any order into nullable locals, then builds the model and throws if a required
 * property is missing or is explicitly null. toJson writes all fourteen members in a fixed order,
 * optional ones included. The adapters are requested from Moshi once, at construction, and each is
 * shared by every property of its type.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SensorModelJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SensorModel>() {
  /**
   * The position of each name here is the case number that selectName returns in fromJson, so this
   * list and the when branches must be reordered together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type", "key", "isDefault",
      "name", "vendor", "version", "power", "resolution", "minDelay", "maximumRange",
      "fifoMaxEventCount", "fifoReservedEventCount", "maxDelay", "reportingMode")

  /**
   * Serves type, version and minDelay, all of them non-null Int.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "type")

  /**
   * Uses the same String type as nameAdapter but is declared nullable, because key is the only
   * string that may be null.
   */
  private val keyAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "key")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "isDefault")

  /**
   * Serves both name and vendor; a null that it reads is rejected by the throw in fromJson.
   */
  private val nameAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  /**
   * Serves power, resolution and maximumRange.
   */
  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(),
      "power")

  /**
   * javaObjectType asks for the boxed Integer adapter, which can carry JSON null, for the four
   * optional integer fields.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "fifoMaxEventCount")

  override fun fromJson(reader: JsonReader): SensorModel {
    // Every local starts as null so that, after the loop, a member that never appeared can be told
    // apart from one that did.
    var type: Int? = null
    var key: String? = null
    var isDefault: Boolean? = null
    var name: String? = null
    var vendor: String? = null
    var version: Int? = null
    var power: Double? = null
    var resolution: Double? = null
    var minDelay: Int? = null
    var maximumRange: Double? = null
    var fifoMaxEventCount: Int? = null
    var fifoReservedEventCount: Int? = null
    var maxDelay: Int? = null
    var reportingMode: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the member's index in options, or -1 for an unlisted name; if a member
      // appears twice, the later value overwrites the earlier one.
      when (reader.selectName(options)) {
        // An explicit JSON null for a required field fails right away through Util.unexpectedNull,
        // which names the field.
        0 -> type = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
        // An absent key and an explicit null key both end as null.
        1 -> key = keyAdapter.fromJson(reader)
        2 -> isDefault = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isDefault",
            "isDefault", reader)
        3 -> name = nameAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
        4 -> vendor = nameAdapter.fromJson(reader) ?: throw Util.unexpectedNull("vendor", "vendor",
            reader)
        5 -> version = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version", "version",
            reader)
        6 -> power = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("power", "power",
            reader)
        7 -> resolution = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("resolution",
            "resolution", reader)
        8 -> minDelay = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("minDelay",
            "minDelay", reader)
        9 -> maximumRange = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "maximumRange", "maximumRange", reader)
        // For the optional integers, a missing member and a JSON null give the same result.
        10 -> fifoMaxEventCount = nullableIntAdapter.fromJson(reader)
        11 -> fifoReservedEventCount = nullableIntAdapter.fromJson(reader)
        12 -> maxDelay = nullableIntAdapter.fromJson(reader)
        13 -> reportingMode = nullableIntAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The value must be skipped as well as the name, so that the next selectName starts at
          // the following member.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A required member that never appeared throws through Util.missingProperty. Arguments are
    // evaluated in order, so for {"type":1} the error names isDefault, the first required member
    // that is missing.
    return SensorModel(
        type = type ?: throw Util.missingProperty("type", "type", reader),
        key = key,
        isDefault = isDefault ?: throw Util.missingProperty("isDefault", "isDefault", reader),
        name = name ?: throw Util.missingProperty("name", "name", reader),
        vendor = vendor ?: throw Util.missingProperty("vendor", "vendor", reader),
        version = version ?: throw Util.missingProperty("version", "version", reader),
        power = power ?: throw Util.missingProperty("power", "power", reader),
        resolution = resolution ?: throw Util.missingProperty("resolution", "resolution", reader),
        minDelay = minDelay ?: throw Util.missingProperty("minDelay", "minDelay", reader),
        maximumRange = maximumRange ?: throw Util.missingProperty("maximumRange", "maximumRange",
            reader),
        fifoMaxEventCount = fifoMaxEventCount,
        fifoReservedEventCount = fifoReservedEventCount,
        maxDelay = maxDelay,
        reportingMode = reportingMode
    )
  }

  /**
   * Every member is written, including optional ones holding null; whether a null member is
   * emitted or dropped depends on the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: SensorModel?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    intAdapter.toJson(writer, value_.type)
    writer.name("key")
    keyAdapter.toJson(writer, value_.key)
    writer.name("isDefault")
    booleanAdapter.toJson(writer, value_.isDefault)
    writer.name("name")
    nameAdapter.toJson(writer, value_.name)
    writer.name("vendor")
    nameAdapter.toJson(writer, value_.vendor)
    writer.name("version")
    intAdapter.toJson(writer, value_.version)
    writer.name("power")
    doubleAdapter.toJson(writer, value_.power)
    writer.name("resolution")
    doubleAdapter.toJson(writer, value_.resolution)
    writer.name("minDelay")
    intAdapter.toJson(writer, value_.minDelay)
    writer.name("maximumRange")
    doubleAdapter.toJson(writer, value_.maximumRange)
    writer.name("fifoMaxEventCount")
    nullableIntAdapter.toJson(writer, value_.fifoMaxEventCount)
    writer.name("fifoReservedEventCount")
    nullableIntAdapter.toJson(writer, value_.fifoReservedEventCount)
    writer.name("maxDelay")
    nullableIntAdapter.toJson(writer, value_.maxDelay)
    writer.name("reportingMode")
    nullableIntAdapter.toJson(writer, value_.reportingMode)
    writer.endObject()
  }

  /**
   * The capacity of 33 is the exact length of "GeneratedJsonAdapter(SensorModel)": 21 characters
   * for the prefix, 11 for the class name and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("SensorModel").append(')')
    }
}
