/*
 * Holds Wi-Fi connection details and converts them to and from the Common.Wifi protobuf message.
 * State and ssid stay null when the message lacks them, and they are only set on the builder when
 * non-null.
 */
package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.Common
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WifiModel @JvmOverloads constructor(
    var connected: Boolean,
    var state: String? = null,
    var ssid: String? = null
) {
    companion object {
        fun instanceFromProtoStructure(wifi: Common.Wifi): WifiModel {
            val state = if (wifi.hasState()) wifi.state else null
            val ssid = if (wifi.hasSsid()) wifi.ssid else null
            return WifiModel(
                connected = wifi.connected,
                state = state,
                ssid = ssid
            )
        }
    }

    fun getProtoStructure(): Common.Wifi? {
        // Any exception raised while building the message becomes a null result instead of
        // propagating.
        return try {
            Common.Wifi.newBuilder().apply {
                connected = this@WifiModel.connected
                this@WifiModel.state?.let { state = it }
                this@WifiModel.ssid?.let { ssid = it }
            }.build()
        } catch (e: Exception) {
            null
        }
    }
}
