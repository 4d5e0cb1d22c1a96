/*
 * Bundles header fields, a first-entry epoch and optional accelerometer and gyroscope sample
 * lists, and converts them to and from the Dynamic.DynamicEndpoint protobuf message.
 */
package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.Dynamic
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class DynamicEndpointModel(
    val headerFields: HeaderFieldsModel,
    val firstEntryEpoch: Long,
    val acc: List<SensorDataModel>?,
    val gyro: List<SensorDataModel>?
) {

    /**
     * Any exception during building, including one from the header or sample conversions, makes
     * the whole result null. A single sample whose proto form is null is just left out, so three
     * acc samples with one null result give a proto with two.
     */
    val protoStructure: Dynamic.DynamicEndpoint?
        get() = try {
            val builder = Dynamic.DynamicEndpoint.newBuilder()
            builder.headerFields = headerFields.getProtoStructure()
            builder.firstEntryEpoch = firstEntryEpoch
            acc?.also { accs ->
                for (it in accs) {
                    it.getProtoStructure()?.also { accelData ->
                        builder.addAcc(accelData)
                    }
                }
            }
            gyro?.also { accs ->
                for (it in accs) {
                    it.getProtoStructure()?.also { gyroData ->
                        builder.addGyro(gyroData)
                    }
                }
            }
            builder.build()
        } catch (e: Exception) {
            null
        }

    companion object {

        /**
         * The acc and gyro lists built here are never null. A model with null acc therefore comes
         * back from a round trip with an empty list.
         */
        fun instanceFromProtoStructure(dynamicEndpoint: Dynamic.DynamicEndpoint): DynamicEndpointModel = DynamicEndpointModel(
            headerFields = HeaderFieldsModel.instanceFromProtoStructure(dynamicEndpoint.headerFields),
            firstEntryEpoch = dynamicEndpoint.firstEntryEpoch,
            acc = dynamicEndpoint.accList.map { SensorDataModel.instanceFromProtoStructure(it) },
            gyro = dynamicEndpoint.gyroList.map { SensorDataModel.instanceFromProtoStructure(it) }
        )
    }
}
