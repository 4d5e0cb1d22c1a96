package com.obleno.interactivead.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Media configuration for an in-app message.
 *
 * @property url URL of the media.
 * @property size Size of the media.
 */
@JsonClass(generateAdapter = true)
data class InAppMedia(
    @Json(name = "URL")
    val url: String? = null,

    @Json(name = "size")
    val size: String? = null
)
