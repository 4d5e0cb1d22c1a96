/*
 * Reads and writes a ZCConfigGeneral as a JSON object with the keys location and motionActivity,
 * passing each value to an adapter for its nested type taken from the Moshi instance. fromJson
 * records in a bit mask which keys it has read. If a key is missing, it calls the Kotlin defaults
 * constructor, found by reflection and cached in constructorRef, so the declared defaults fill the
 * gap. toJson always writes both keys in a fixed order.
 */
package com.obleno.core.zc.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class ZCConfigGeneralJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ZCConfigGeneral>() {
  private val options: JsonReader.Options = JsonReader.Options.of("location", "motionActivity")

  private val locationAdapter: JsonAdapter<ZCConfigLocation> =
      moshi.adapter(ZCConfigLocation::class.java, emptySet(), "location")

  private val motionActivityAdapter: JsonAdapter<ZCConfigMotionActivity> =
      moshi.adapter(ZCConfigMotionActivity::class.java, emptySet(), "motionActivity")

  /**
   * Cached lookup of the defaults constructor; concurrent first calls may each resolve it and
   * store equal results.
   */
  @Volatile
  private var constructorRef: Constructor<ZCConfigGeneral>? = null

  override fun fromJson(reader: JsonReader): ZCConfigGeneral {
    var location: ZCConfigLocation? = null
    var motionActivity: ZCConfigMotionActivity? = null
    // Starts with every bit set; bit 0 stands for location and bit 1 for motionActivity, each
    // cleared when its key is read, and a repeated key just overwrites the earlier value.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          location = locationAdapter.fromJson(reader) ?: throw Util.unexpectedNull("location",
              "location", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          motionActivity = motionActivityAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("motionActivity", "motionActivity", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both bits cleared gives 0xfffffffc; with only location present the mask stays 0xfffffffe, so
    // the reflective path runs with bit 1 set and the constructor supplies its own value for
    // motionActivity.
    if (mask0 == 0xfffffffc.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return ZCConfigGeneral(
          location = location!!,
          motionActivity = motionActivity!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<ZCConfigGeneral> = this.constructorRef ?:
          ZCConfigGeneral::class.java.getDeclaredConstructor(ZCConfigLocation::class.java,
          ZCConfigMotionActivity::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(location, motionActivity, mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value: ZCConfigGeneral?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("location")
    locationAdapter.toJson(writer, value.location)
    writer.name("motionActivity")
    motionActivityAdapter.toJson(writer, value.motionActivity)
    writer.endObject()
  }

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("ZCConfigGeneral").append(')') }
}
