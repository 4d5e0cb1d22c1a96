/*
 * Open, JSON-mapped settings extending Params, with two millisecond durations defaulting to 0 and
 * a vibrate flag defaulting to true.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
open class DetectorParams(
    @Json(name = "extendableTimeInMillis")
    open val extendableTimeInMillis: Long = 0,
    @Json(name = "initialInactivityTimeInMillis")
    open val initialInactivityTimeInMillis: Long = 0,
    @Json(name = "vibrate")
    open val vibrate: Boolean = true,
) : Params()
