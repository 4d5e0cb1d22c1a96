/*
 * Reads and writes BluetoothDeviceModel as a JSON object. One String adapter serves name and
 * address, a nullable String adapter serves profile and bluetoothClass, and a nullable Boolean
 * adapter serves connected. fromJson records in a bit mask which optional keys appeared. When all
 * three appeared it calls the primary constructor; otherwise it reflectively calls the constructor
 * Kotlin provides for default arguments and caches it for later calls. toJson writes every key in
 * a fixed order and passes nulls to the nullable adapters.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class BluetoothDeviceModelJsonAdapter(moshi: Moshi) : JsonAdapter<BluetoothDeviceModel>() {
  private val options: JsonReader.Options = JsonReader.Options.of("name", "address", "profile",
      "bluetoothClass", "connected")

  private val nameAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "name")

  private val profileAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "profile")

  private val connectedAdapter: JsonAdapter<Boolean?> = moshi.adapter<Boolean?>(Boolean::class.javaObjectType,
      emptySet(), "connected")

  /**
   * Volatile, so a constructor cached by one thread is visible to others; a race between threads
   * only causes a repeated lookup.
   */
  @Volatile
  private var constructorRef: Constructor<BluetoothDeviceModel>? = null

  override fun fromJson(reader: JsonReader): BluetoothDeviceModel {
    var name: String? = null
    var address: String? = null
    var profile: String? = null
    var bluetoothClass: String? = null
    var connected: Boolean? = null
    // Starts with all bits set. Clearing bit 2, 3 or 4 marks profile, bluetoothClass or connected
    // as present, matching those parameters' positions in the constructor.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> name = nameAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        1 -> {
          // address reuses the name adapter, because both are non-null strings.
          address = nameAdapter.fromJson(reader) ?: throw Util.unexpectedNull("address", "address",
              reader)
        }
        2 -> {
          profile = profileAdapter.fromJson(reader)
          // The bit is cleared even when the JSON value is null, so an explicit null counts as
          // present and overrides the default.
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          bluetoothClass = profileAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          connected = connectedAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: if all three optionals appear, clearing bits 2, 3 and 4 (0x1c) from -1 leaves
    // 0xffffffe3. Any other value means at least one default must apply.
    if (mask0 == 0xffffffe3.toInt()) {
      // All parameters with defaults are present.
      @Suppress("UNCHECKED_CAST")
      return BluetoothDeviceModel(
          name = name ?: throw Util.missingProperty("name", "name", reader),
          address = address ?: throw Util.missingProperty("address", "address", reader),
          profile = profile,
          bluetoothClass = bluetoothClass,
          connected = connected
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<BluetoothDeviceModel> = this.constructorRef ?:
          BluetoothDeviceModel::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, Boolean::class.javaObjectType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
      // Bits still set in mask0 tell this constructor which optional parameters take their null
      // default. The trailing null fills the marker parameter.
      return localConstructor.newInstance(
          name ?: throw Util.missingProperty("name", "name", reader),
          address ?: throw Util.missingProperty("address", "address", reader),
          profile,
          bluetoothClass,
          connected,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: BluetoothDeviceModel?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    nameAdapter.toJson(writer, value_.name)
    writer.name("address")
    nameAdapter.toJson(writer, value_.address)
    writer.name("profile")
    profileAdapter.toJson(writer, value_.profile)
    writer.name("bluetoothClass")
    profileAdapter.toJson(writer, value_.bluetoothClass)
    writer.name("connected")
    connectedAdapter.toJson(writer, value_.connected)
    writer.endObject()
  }

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("BluetoothDeviceModel").append(')')
    }
}
