/*
 * Holds the three DetectorParams values for TapTapParams, mapped from JSON keys of the same name.
 * An absent extendableTimeInMillis defaults to 10000 here, not 0 as in SpeechParams.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class TapTapParams(
    @Json(name = "extendableTimeInMillis")
    override val extendableTimeInMillis: Long = 10000L,
    @Json(name = "initialInactivityTimeInMillis")
    override val initialInactivityTimeInMillis: Long = 0L,
    @Json(name = "vibrate")
    override val vibrate: Boolean = true
) : DetectorParams()
