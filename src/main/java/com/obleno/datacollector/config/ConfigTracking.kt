package com.obleno.datacollector.config

import com.squareup.moshi.JsonClass

/**
 * Defaults apply only to fields missing from the JSON; an explicit null is rejected by the adapter
 * instead.
 */
@JsonClass(generateAdapter = true)
data class ConfigTracking (
    /**
     * whether tracking config is enable or disable
     */
    val enabled: Boolean = false,

    /**
     * tracking data export format
     * (json or protobuf)
     */
    val dataFormat: DataFormatEnum = DataFormatEnum.JSON,

    /**
     * if enabled, minimum upload interval for tracking data
     */
    val minUploadInterval: Double = 600.0
)
