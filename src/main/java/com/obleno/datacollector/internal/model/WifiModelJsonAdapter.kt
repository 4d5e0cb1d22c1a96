/*
 * Reads and writes WifiModel as a JSON object with the keys connected, state and ssid. fromJson
 * records in a bitmask which of the optional keys it saw. If both were present, it calls the
 * normal constructor. Otherwise it invokes Kotlin's synthetic default-arguments constructor
 * through reflection, so the missing fields take their declared defaults. The reflected
 * constructor is cached in a volatile field.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class WifiModelJsonAdapter(moshi: Moshi) : JsonAdapter<WifiModel>() {
  private val options: JsonReader.Options = JsonReader.Options.of("connected", "state", "ssid")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
      emptySet(), "connected")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "state")

  @Volatile
  private var constructorRef: Constructor<WifiModel>? = null

  override fun toString(): String = "GeneratedJsonAdapter(WifiModel)"

  override fun fromJson(reader: JsonReader): WifiModel {
    var result: Boolean? = null
    // Every bit starts set, and a cleared bit marks a parameter that was read: bit 1 is state and
    // bit 2 is ssid. Bit 0 is never cleared because connected has no default.
    var mask0 = -1
    var state: String? = null
    var ssid: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          result = booleanAdapter.fromJson(reader)
          if (result == null) {
            // An explicit JSON null for connected is rejected, since the property is non-nullable.
            throw Util.unexpectedNull("connected", "connected", reader)
          }
        }
        1 -> {
          state = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          ssid = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
      }
    }
    reader.endObject()
    // 0xfffffff9 is -1 with bits 1 and 2 cleared, so this branch runs only when both state and
    // ssid appeared.
    if (mask0 == 0xfffffff9.toInt()) {
      return WifiModel(
          connected = result ?: throw Util.missingProperty("connected", "connected", reader),
          state = state,
          ssid = ssid
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      var constructorRef = this.constructorRef
      // The constructor is looked up once and then reused. Concurrent first calls may each look it
      // up and store an equivalent constructor.
      if (constructorRef == null) {
        constructorRef = WifiModel::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
            String::class.java, String::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = constructorRef
      }
      // For example, {"connected":true,"ssid":"a"} leaves mask0 at 0xfffffffb. Bit 1 is still set,
      // so state takes its default of null. The trailing null fills the marker parameter.
      return constructorRef.newInstance(
          result ?: throw Util.missingProperty("connected", "connected", reader),
          state,
          ssid,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: WifiModel?) {
    if (value_ == null) {
      // Null values are refused here, so callers must wrap the adapter with nullSafe().
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("connected")
    booleanAdapter.toJson(writer, value_.connected)
    writer.name("state")
    // A null state or ssid is handed to the string adapter rather than skipped here.
    nullableStringAdapter.toJson(writer, value_.state)
    writer.name("ssid")
    nullableStringAdapter.toJson(writer, value_.ssid)
    writer.endObject()
  }
}
