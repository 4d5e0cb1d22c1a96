/*
 * Converts a ZCConfig to and from a JSON object with the keys general, modules and analytics,
 * using one nested adapter per key obtained from the Moshi instance. While reading, each
 * recognised key clears one bit of a mask, unknown keys are skipped and explicit JSON nulls raise
 * an error. Once the object closes, a fully cleared mask leads to a direct constructor call;
 * otherwise the defaults constructor is looked up once, cached in constructorRef and invoked with
 * the mask. Writing always emits all three keys in the same order.
 */
package com.obleno.core.zc.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class ZCConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ZCConfig>() {
  private val options: JsonReader.Options = JsonReader.Options.of("general", "modules", "analytics")

  private val generalAdapter: JsonAdapter<ZCConfigGeneral> =
      moshi.adapter(ZCConfigGeneral::class.java, emptySet(), "general")

  /**
   * Values typed Any are decoded by Moshi's built-in object adapter, so nested objects, arrays and
   * numbers arrive as maps, lists and doubles.
   */
  private val modulesAdapter: JsonAdapter<Map<String, Any>> =
      moshi.adapter<Map<String, Any>>(Types.newParameterizedType(Map::class.java, String::class.java,
      Any::class.java), emptySet(), "modules")

  private val analyticsAdapter: JsonAdapter<ZCAnalytics> =
      moshi.adapter(ZCAnalytics::class.java, emptySet(), "analytics")

  @Volatile
  private var constructorRef: Constructor<ZCConfig>? = null

  override fun fromJson(reader: JsonReader): ZCConfig {
    var general: ZCConfigGeneral? = null
    var modules: Map<String, Any>? = null
    var analytics: ZCAnalytics? = null
    // Bits 0, 1 and 2 stand for general, modules and analytics; reading a key clears its bit.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          general = generalAdapter.fromJson(reader) ?: throw Util.unexpectedNull("general",
              "general", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          modules = modulesAdapter.fromJson(reader) ?: throw Util.unexpectedNull("modules", "modules",
              reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          analytics = analyticsAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("analytics", "analytics", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff8 means all three keys were read; a document with general and analytics but no
    // modules leaves 0xfffffffa, so the reflective path runs with modules null and bit 1 telling
    // the constructor to use its default.
    if (mask0 == 0xfffffff8.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return ZCConfig(
          general = general!!,
          modules = modules!!,
          analytics = analytics!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<ZCConfig> = this.constructorRef ?:
          ZCConfig::class.java.getDeclaredConstructor(ZCConfigGeneral::class.java,
          Map::class.java, ZCAnalytics::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(general, modules, analytics, mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value: ZCConfig?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("general")
    generalAdapter.toJson(writer, value.general)
    writer.name("modules")
    modulesAdapter.toJson(writer, value.modules)
    writer.name("analytics")
    analyticsAdapter.toJson(writer, value.analytics)
    writer.endObject()
  }

  /**
   * Capacity 30 is the exact length of the built string, 21 for the prefix, 8 for the name and 1
   * for the closing parenthesis.
   */
  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("ZCConfig").append(')') }
}
