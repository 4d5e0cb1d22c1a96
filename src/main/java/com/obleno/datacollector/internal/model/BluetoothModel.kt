/*
 * Holds a Bluetooth snapshot and converts it both ways between the Common.Bluetooth protobuf
 * message and a Kotlin value that Moshi can read and write as JSON. The companion factory reads a
 * message into the model, and protoStructure builds a message back from it. Both directions hand
 * each device to BluetoothDeviceModel's matching conversion.
 */
package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.Common
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BluetoothModel(
    val state: String,
    val deviceName: String?,
    val connected: Boolean?,
    val devices: List<BluetoothDeviceModel>?
) {

    companion object {

        /**
         * Optional fields become null when the message reports them unset. Devices is never null
         * here, because an empty repeated field gives an empty list.
         */
        fun instanceFromProtoStructure(bluetooth: Common.Bluetooth) = BluetoothModel(
            state = bluetooth.state,
            deviceName = if (bluetooth.hasDeviceName()) {
                bluetooth.deviceName
            } else {
                null
            },
            connected = if (bluetooth.hasConnected()) {
                bluetooth.connected
            } else {
                null
            },
            devices = bluetooth.devicesList.map {
                BluetoothDeviceModel.instanceFromProtoStructure(it)
            }
        )

    }

    val protoStructure: Common.Bluetooth?
        get() {
            // Any exception while building yields null instead of propagating, so callers must
            // handle a missing message.
            return try {
                Common.Bluetooth.newBuilder()
                    .setState(state)
                    .apply {
                        this@BluetoothModel.deviceName?.let { realDeviceName ->
                            setDeviceName(realDeviceName)
                        }
                    }
                    .apply {
                        this@BluetoothModel.connected?.let { realConnected ->
                            setConnected(realConnected)
                        }
                    }
                    .apply {
                        // A device whose own conversion returns null is left out, so the message
                        // can hold fewer devices than the list.
                        devices?.forEach { device ->
                            device.protoStructure?.let { realDevice ->
                                addDevices(realDevice)
                            }
                        }
                    }
                    .build()
            } catch (exception: Exception) {
                null
            }
        }
}
