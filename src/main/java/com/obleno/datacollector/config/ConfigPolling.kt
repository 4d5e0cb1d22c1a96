/*
 * Polling settings: disabled, JSON format, upload interval 120.0 and ad break interval 5.0 by
 * default.
 */
package com.obleno.datacollector.config

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConfigPolling(
  val enabled: Boolean = false,
  val dataFormat: DataFormatEnum = DataFormatEnum.JSON,
  val uploadInterval: Double = 120.0,
  val adBreakInterval: Double = 5.0
)
