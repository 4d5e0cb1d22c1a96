/*
 * Holds a Bluetooth device's name and address plus three optional details, which Moshi maps to
 * JSON through its adapter. The class also converts both ways with the protobuf
 * Common.BluetoothDevice message. Optional fields that are null stay unset in the message and come
 * back as null, so their absence survives a round trip.
 */
package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.Common
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BluetoothDeviceModel @JvmOverloads constructor(var name: String,
                                var address: String,
                                var profile: String? = null,
                                var bluetoothClass: String? = null,
                                var connected: Boolean? = null) {
    val protoStructure: Common.BluetoothDevice?
        get() = try {
            // Optional fields go onto the builder only when they are non-null, so their has-checks
            // stay false. Any exception thrown while building yields null.
            val byteString = Common.BluetoothDevice
                .newBuilder()
                .setName(this.name)
                .setAddress(this.address)
                .also { builder ->
                    this.profile?.also { builder.profile = it }
                    this.bluetoothClass?.also { builder.bluetoothClass = it }
                    this.connected?.also { builder.connected = it }
                }
                .build()
            byteString
        } catch (e: Exception) {
            null
        }
    companion object {
        fun instanceFromProtoStructure(bluetoothDevice: Common.BluetoothDevice): BluetoothDeviceModel {
            return BluetoothDeviceModel(
                bluetoothDevice.name,
                bluetoothDevice.address,
                if (bluetoothDevice.hasProfile()) { bluetoothDevice.profile } else { null },
                if (bluetoothDevice.hasBluetoothClass()) { bluetoothDevice.bluetoothClass } else { null },
                if (bluetoothDevice.hasConnected()) { bluetoothDevice.connected } else { null }
            )
        }
    }
}
