/*
 * A gyroscope setting with a single frequency, which is 0 when the JSON omits it.
 */
package com.obleno.datacollector.config

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConfigGyroscope(
  val frequency: Int = 0
)
