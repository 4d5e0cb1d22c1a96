/*
 * Describes an in-app notification built from JSON: layout, optional title, media and text, a
 * required button list, plus timing and vibration values that override members of DetectorParams.
 * Every property except buttons has a default.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class InAppNotificationParams(
    @Json(name = "layout") val layout: InAppLayout = InAppLayout(),
    @Json(name = "title") val title: InAppTitle? = null,
    @Json(name = "media") val media: InAppMedia? = null,
    @Json(name = "text") val inAppText: InAppText? = null,
    @Json(name = "buttons") val buttons: List<InAppButton>,
    @Json(name = "extendableTimeInMillis") override val extendableTimeInMillis: Long = 0,
    @Json(name = "initialInactivityTimeInMillis") override val initialInactivityTimeInMillis: Long = 0,
    @Json(name = "vibrate") override val vibrate: Boolean = false
) : DetectorParams()
