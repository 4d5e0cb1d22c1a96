/*
 * Converts ZCAnalytics to and from a JSON object with the keys defaultLevel, categories and
 * connectors, and hands each value to an adapter taken from the Moshi instance passed in. fromJson
 * records in a bit mask which keys it saw. When any key is missing, it builds the object through a
 * reflective constructor that fills in defaults. toJson writes all three keys in a fixed order.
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

class ZCAnalyticsJsonAdapter(moshi: Moshi) : JsonAdapter<ZCAnalytics>() {

  /**
   * The order of these names fixes the indices 0, 1 and 2 that fromJson matches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("defaultLevel", "categories", "connectors")

  private val defaultLevelAdapter: JsonAdapter<AnalyticsCollector.Level> = moshi.adapter(AnalyticsCollector.Level::class.java, emptySet(), "defaultLevel")

  private val categoriesAdapter: JsonAdapter<Map<String, ZCCategory>> = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, ZCCategory::class.java), emptySet(), "categories")

  private val connectorsAdapter: JsonAdapter<Map<String, ZCAnalyticsConnector>> = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, ZCAnalyticsConnector::class.java), emptySet(), "connectors")

  /**
   * Set by the first fromJson call that needs defaults, then reused by later calls.
   */
  @Volatile
  private var constructorRef: Constructor<ZCAnalytics>? = null

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("ZCAnalytics").append(')')
  }

  override fun fromJson(reader: JsonReader): ZCAnalytics {
    var defaultLevel: AnalyticsCollector.Level? = null
    var categories: Map<String, ZCCategory>? = null
    var connectors: Map<String, ZCAnalyticsConnector>? = null
    // Starts with every bit set. Reading defaultLevel, categories or connectors clears bit 0, 1 or
    // 2, so a cleared bit means that key was present.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null for any of the three keys throws rather than falling back to a
          // default.
          defaultLevel = defaultLevelAdapter.fromJson(reader) ?: throw Util.unexpectedNull("defaultLevel",
              "defaultLevel", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          categories = categoriesAdapter.fromJson(reader) ?: throw Util.unexpectedNull("categories", "categories",
              reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          connectors = connectorsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("connectors", "connectors",
              reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Keys not in options are skipped together with their values.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Reading all three keys leaves 0xfffffff8, so the plain constructor can be called directly.
    if (mask0 == 0xfffffff8.toInt()) {
      return ZCAnalytics(
          defaultLevel = defaultLevel as AnalyticsCollector.Level,
          categories = categories as Map<String, ZCCategory>,
          connectors = connectors as Map<String, ZCAnalyticsConnector>
      )
    }
    // Otherwise the mask tells the defaults constructor which arguments to replace. For example,
    // if only categories was read the mask is 0xfffffffd, so defaultLevel and connectors take
    // their declared defaults and the nulls passed for them are ignored.
    val localConstructor: Constructor<ZCAnalytics> = this.constructorRef ?:
        ZCAnalytics::class.java.getDeclaredConstructor(AnalyticsCollector.Level::class.java,
        Map::class.java, Map::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(defaultLevel, categories, connectors, mask0, null)
  }

  override fun toJson(writer: JsonWriter, value_: ZCAnalytics?) {
    // A null value is refused, so callers must wrap this adapter with nullSafe to write a JSON
    // null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("defaultLevel")
    defaultLevelAdapter.toJson(writer, value_.defaultLevel)
    writer.name("categories")
    categoriesAdapter.toJson(writer, value_.categories)
    writer.name("connectors")
    connectorsAdapter.toJson(writer, value_.connectors)
    writer.endObject()
  }
}
