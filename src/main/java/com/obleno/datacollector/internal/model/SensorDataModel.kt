/*
 * Holds one sensor record with an optional a and converts it to and from the protobuf message
 * Dynamic.SensorData. A null a leaves the message field unset, and hasA maps an unset field back
 * to null, so a round trip keeps absent apart from set.
 */
package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.Dynamic
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SensorDataModel(
    val x: Double,
    val y: Double,
    val z: Double,
    val t: Long,
    val b: Boolean,
    val a: Int?
) {
    fun getProtoStructure(): Dynamic.SensorData? {
        return try {
            Dynamic.SensorData.newBuilder()
                .setX(this.x)
                .setY(this.y)
                .setZ(this.z)
                .setT(this.t)
                .setB(this.b).apply {
                    // the builder has its own `a`, so the model's one is named explicitly
                    this@SensorDataModel.a?.let {
                        setA(it)
                    }
                }
                .build()
        } catch (e: Exception) {
            // Any exception thrown while building makes this method return null instead of
            // throwing.
            null
        }
    }

    companion object {
        fun instanceFromProtoStructure(sensorData: Dynamic.SensorData): SensorDataModel {
            return SensorDataModel(
                sensorData.x, sensorData.y, sensorData.z, sensorData.t, sensorData.b,
                a = if (sensorData.hasA()) sensorData.a else null
            )
        }
    }
}
