/*
 * Pairs required header fields with optional GPS data and converts the pair to and from the
 * Tracking.TrackingEndpoint protobuf message. Its JSON form is handled through Moshi.
 */
package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.Tracking
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TrackingEndpointModel(
    val headerFields: HeaderFieldsModel,
    val gps: GpsModel?
) {
    /**
     * Rebuilt on each access. If any step throws, the exception is caught and null is returned
     * instead.
     */
    val protoStructure: Tracking.TrackingEndpoint?
        get() {
            var trackingEndpoint: Tracking.TrackingEndpoint? = null
            try {
                val trackingEndpointBuilder = Tracking.TrackingEndpoint.newBuilder()
                trackingEndpointBuilder.headerFields = headerFields.getProtoStructure()
                gps?.let {
                    trackingEndpointBuilder.gps = it.getProtoStructure()
                }

                trackingEndpoint = trackingEndpointBuilder.build()
            } catch (e: Exception) {
            }

            return trackingEndpoint
        }

    companion object {
        fun instanceFromProtoStructure(trackingEndpoint: Tracking.TrackingEndpoint): TrackingEndpointModel =
            TrackingEndpointModel(
                HeaderFieldsModel.instanceFromProtoStructure(trackingEndpoint.headerFields),
                if (trackingEndpoint.hasGps()) {
                    GpsModel.instanceFromProtoStructure(trackingEndpoint.gps)
                } else {
                    null
                }
            )
    }
}
