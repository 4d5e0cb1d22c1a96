/*
 * Converts ZCCategory to and from a JSON object with the keys level and excludeIds. It uses the
 * same bit-mask scheme as the analytics adapter: each key read clears its bit. A missing key sends
 * construction through a cached reflective constructor that applies the data class defaults.
 */
package com.obleno.core.zc.model

import com.obleno.common.analytics.AnalyticsCollector
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ZCCategoryJsonAdapter(moshi: Moshi) : JsonAdapter<ZCCategory>() {

  /**
   * The position of each name gives the index (0 or 1) that fromJson matches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("level", "excludeIds")

  private val levelAdapter: JsonAdapter<AnalyticsCollector.Level> = moshi.adapter(AnalyticsCollector.Level::class.java, emptySet(), "level")

  private val excludeIdsAdapter: JsonAdapter<List<String>> = moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "excludeIds")

  @Volatile
  private var constructorRef: Constructor<ZCCategory>? = null

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("ZCCategory").append(')')
  }

  override fun fromJson(reader: JsonReader): ZCCategory {
    var level: AnalyticsCollector.Level? = null
    var excludeIds: List<String>? = null
    // Bit 0 stands for level and bit 1 for excludeIds, and each is cleared once its key is read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // level accepts an explicit JSON null, which still clears bit 0 and counts as present.
          level = levelAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // A null excludeIds throws instead of falling back to the empty default.
          excludeIds = excludeIdsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("excludeIds", "excludeIds",
              reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A mask of 0xfffffffc means both keys were read. If the body holds only level, the mask stays
    // at 0xfffffffe, so the reflective path runs and excludeIds becomes an empty list.
    if (mask0 == 0xfffffffc.toInt()) {
      return ZCCategory(
          level = level,
          excludeIds = excludeIds as List<String>
      )
    }
    val localConstructor: Constructor<ZCCategory> = this.constructorRef ?:
        ZCCategory::class.java.getDeclaredConstructor(AnalyticsCollector.Level::class.java, List::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(level, excludeIds, mask0, null)
  }

  override fun toJson(writer: JsonWriter, value_: ZCCategory?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Both keys are written on every call, and level is passed to its adapter even when it is
    // null.
    writer.beginObject()
    writer.name("level")
    levelAdapter.toJson(writer, value_.level)
    writer.name("excludeIds")
    excludeIdsAdapter.toJson(writer, value_.excludeIds)
    writer.endObject()
  }
}
