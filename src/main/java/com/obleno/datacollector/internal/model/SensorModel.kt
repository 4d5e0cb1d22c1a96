/*
 * Holds one sensor's description as a data class that Moshi can serialize, and converts it to and
 * from the Profile.Sensor protobuf message. instanceFromProtoStructure reads a message into the
 * model, and getProtoStructure builds a message back from it. The five optional fields (key,
 * fifoMaxEventCount, fifoReservedEventCount, maxDelay, reportingMode) are null in the model
 * exactly when they are unset in the message, so a round trip keeps track of which fields were
 * present.
 */
package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.Profile
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SensorModel(
    val type: Int,
    val key: String?,
    val isDefault: Boolean,
    val name: String,
    val vendor: String,
    val version: Int,
    val power: Double,
    val resolution: Double,
    val minDelay: Int,
    val maximumRange: Double,
    val fifoMaxEventCount: Int?,
    val fifoReservedEventCount: Int?,
    val maxDelay: Int?,
    val reportingMode: Int?
) {
    companion object {
        fun instanceFromProtoStructure(sensor: Profile.Sensor): SensorModel {
            // Each has check is needed because a protobuf getter returns a default value for an
            // unset field, and without the check an absent field would turn into a present
            // default.
            val key = if (sensor.hasKey()) sensor.key else null
            val fifoMaxEventCount = if (sensor.hasFifoMaxEventCount()) sensor.fifoMaxEventCount else null
            val fifoReservedEventCount = if (sensor.hasFifoReservedEventCount()) sensor.fifoReservedEventCount else null
            val maxDelay = if (sensor.hasMaxDelay()) sensor.maxDelay else null
            val reportingMode = if (sensor.hasReportingMode()) sensor.reportingMode else null
            return SensorModel(
                type = sensor.type,
                key = key,
                isDefault = sensor.isDefault,
                name = sensor.name,
                vendor = sensor.vendor,
                version = sensor.version,
                power = sensor.power,
                resolution = sensor.resolution,
                minDelay = sensor.minDelay,
                maximumRange = sensor.maximumRange,
                fifoMaxEventCount = fifoMaxEventCount,
                fifoReservedEventCount = fifoReservedEventCount,
                maxDelay = maxDelay,
                reportingMode = reportingMode
            )
        }
    }

    /**
     * Any exception thrown while building the message is caught and turned into a null result, so
     * callers must handle null rather than an exception.
     */
    fun getProtoStructure(): Profile.Sensor? {
        return try {
            val protoSensorBuilder = Profile.Sensor.newBuilder()
                .setType(type)

            // A null optional field is never set on the builder, so it stays unset and its has
            // check is false when the message is read back.
            key?.let {
                protoSensorBuilder.key = it
            }

            protoSensorBuilder.isDefault = isDefault
            protoSensorBuilder.name = name
            protoSensorBuilder.vendor = vendor
            protoSensorBuilder.version = version
            protoSensorBuilder.power = power
            protoSensorBuilder.resolution = resolution
            protoSensorBuilder.minDelay = minDelay
            protoSensorBuilder.maximumRange = maximumRange

            fifoMaxEventCount?.let {
                protoSensorBuilder.fifoMaxEventCount = it
            }

            fifoReservedEventCount?.let {
                protoSensorBuilder.fifoReservedEventCount = it
            }

            maxDelay?.let {
                protoSensorBuilder.maxDelay = it
            }

            reportingMode?.let {
                protoSensorBuilder.reportingMode = it
            }

            // The exception handler below also covers build(), so a failure at this step returns
            // null as well.
            return protoSensorBuilder.build()
        } catch (_: Exception) {
            null
        }
    }
}
