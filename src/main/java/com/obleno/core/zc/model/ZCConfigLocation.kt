/*
 * Location settings, enabled by default with four precision decimals.
 */
package com.obleno.core.zc.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ZCConfigLocation(
    val enabled: Boolean = true,
    val maxPrecisionDecimals: Int = 4
)
