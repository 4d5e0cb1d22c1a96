/*
 * Holds shake-detection settings read from JSON through Moshi; the key shakesCount feeds
 * shakeCount, and any absent key falls back to the default shown, such as 10,000 ms extendable
 * time.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ShakeParams(
    @Json(name = "shakesCount") val shakeCount: Int = -1,
    @Json(name = "frequency") val frequency: Int = -1,
    @Json(name = "extendableTimeInMillis") override val extendableTimeInMillis: Long = 10_000L,
    @Json(name = "initialInactivityTimeInMillis") override val initialInactivityTimeInMillis: Long = 0L,
    @Json(name = "vibrate") override val vibrate: Boolean = true
) : DetectorParams()
