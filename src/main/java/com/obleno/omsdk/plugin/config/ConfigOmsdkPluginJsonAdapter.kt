/*
 * Converts ConfigOmsdkPlugin to and from a JSON object with a single "enabled" key, passing the
 * value to Moshi's Boolean adapter and skipping unknown keys. fromJson records which keys it saw
 * in a bit mask. When "enabled" is missing, it builds the object through the reflected Kotlin
 * defaults constructor, cached in a volatile field, so the declared default applies.
 */
package com.obleno.omsdk.plugin.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ConfigOmsdkPluginJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ConfigOmsdkPlugin>() {
  private val options: JsonReader.Options = JsonReader.Options.of("enabled")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "enabled")

  @Volatile
  private var constructorRef: Constructor<ConfigOmsdkPlugin>? = null

  public override fun fromJson(reader: JsonReader): ConfigOmsdkPlugin {
    var enabled: Boolean = false
    // All bits set means every parameter is still missing; bit 0 stands for enabled, and an
    // explicit JSON null for it throws instead of falling back.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // enabled
          enabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enabled",
              "enabled", reader)
          // Clearing bit 0 marks enabled as read, so -1 becomes 0xFFFFFFFE.
          mask0 = (mask0 and 0xFFFFFFFE.toInt())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    if (mask0 == 0xFFFFFFFE.toInt()) {
      // All parameters present, we can invoke the constructor
      return ConfigOmsdkPlugin(
        enabled = enabled
      )
    }
    // Here mask0 is still -1, so bit 0 tells the defaults constructor to use true rather than the
    // placeholder false; concurrent first calls may each look it up, which is harmless.
    val localConstructor: Constructor<ConfigOmsdkPlugin> = this.constructorRef ?:
        ConfigOmsdkPlugin::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    return localConstructor.newInstance(enabled, mask0, null)
  }

  public override fun toJson(writer: JsonWriter, value_: ConfigOmsdkPlugin?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("enabled")
    booleanAdapter.toJson(writer, value_.enabled)
    writer.endObject()
  }

  public override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("ConfigOmsdkPlugin").append(')') }
}
