/*
 * Holds the accelerometer settings, whose only field, frequency, defaults to 45.
 */
package com.obleno.datacollector.config

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConfigAccelerometer(
    val frequency: Int = 45
)
