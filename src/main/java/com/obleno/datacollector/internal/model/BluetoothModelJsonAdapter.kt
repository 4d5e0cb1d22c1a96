/*
 * Reads and writes BluetoothModel as a JSON object with keys state, deviceName, connected and
 * devices, passing each value to a field adapter obtained from the Moshi instance. fromJson
 * accepts the keys in any order, gathers them into locals and builds the model only after the
 * object ends. toJson writes the four keys in a fixed order.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class BluetoothModelJsonAdapter(moshi: Moshi) : JsonAdapter<BluetoothModel>() {
  /**
   * The order here sets the indices that selectName returns: 0 state, 1 deviceName, 2 connected, 3
   * devices.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("state", "deviceName", "connected", "devices")

  private val stateAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "state")

  private val deviceNameAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "deviceName")

  /**
   * The boxed Boolean type lets a JSON null stay null instead of falling back to a primitive
   * default.
   */
  private val connectedAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(),
      "connected")

  private val devicesAdapter: JsonAdapter<List<BluetoothDeviceModel>?> = moshi.adapter(Types.newParameterizedType(List::class.java, BluetoothDeviceModel::class.java), emptySet(), "devices")

  override fun fromJson(reader: JsonReader): BluetoothModel {
    var state: String? = null
    var deviceName: String? = null
    var connected: Boolean? = null
    var devices: List<BluetoothDeviceModel>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A state that is present but null fails here, while an absent state fails after the
          // loop through missingProperty. A repeated key overwrites the earlier value.
          state = stateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("state", "state", reader)
        }
        1 -> {
          deviceName = deviceNameAdapter.fromJson(reader)
        }
        2 -> {
          connected = connectedAdapter.fromJson(reader)
        }
        3 -> {
          devices = devicesAdapter.fromJson(reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return BluetoothModel(
        state = state ?: throw Util.missingProperty("state", "state", reader),
        deviceName = deviceName,
        connected = connected,
        devices = devices
    )
  }

  override fun toJson(writer: JsonWriter, value_: BluetoothModel?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("state")
    stateAdapter.toJson(writer, value_.state)
    writer.name("deviceName")
    deviceNameAdapter.toJson(writer, value_.deviceName)
    writer.name("connected")
    // Nullable fields are still named; whether a null value appears in the output follows the
    // writer's serializeNulls setting.
    connectedAdapter.toJson(writer, value_.connected)
    writer.name("devices")
    devicesAdapter.toJson(writer, value_.devices)
    writer.endObject()
  }

  /**
   * The capacity matches the appended text exactly: 21 + 14 + 1 = 36 characters.
   */
  override fun toString(): String = buildString(36) {
    append("GeneratedJsonAdapter(").append("BluetoothModel").append(')')
  }
}
