/*
 * Holds the dynamic collection settings, defaulting to disabled, protobuf format, 1350 upload
 * samples, durations 120.0 and 3600.0, and default sensor configs.
 */
package com.obleno.datacollector.config

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConfigDynamic(
    val enabled: Boolean = false,
    val dataFormat: DataFormatEnum = DataFormatEnum.PROTOBUF,
    val maxUploadSamplesCount: Int = 1350,
    val collectDuration: Double = 120.0,
    val cycleInterval: Double = 3600.0,
    val accelerometer: ConfigAccelerometer = ConfigAccelerometer(),
    val gyroscope: ConfigGyroscope = ConfigGyroscope()
)
