/*
 * Holds a battery reading that Moshi maps to JSON through its adapter, and converts both ways with
 * the protobuf Common.Battery message.
 */
package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.Common
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BatteryModel(val level: Double,
                        val status: String,
                        val charging: Boolean) {
    /**
     * Built anew on each access; any exception thrown while building yields null instead of
     * propagating to the caller.
     */
    val protoStructure: Common.Battery?
        get() = try {
            Common.Battery.newBuilder()
                .setLevel(this.level)
                .setStatus(this.status)
                .setCharging(this.charging)
                .build()
        } catch (e: Exception) {
            null
        }
    companion object {
        fun instanceFromProtoStructure(battery: Common.Battery): BatteryModel {
            return BatteryModel(battery.level, battery.status, battery.charging)
        }
    }
}
