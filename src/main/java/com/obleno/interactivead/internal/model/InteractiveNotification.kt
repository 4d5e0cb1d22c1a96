package com.obleno.interactivead.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Text, title and big icon URL of an interactive notification */
@JsonClass(generateAdapter = true)
data class InteractiveNotification(
    @Json(name = "text") val text: String,
    @Json(name = "title") val title: String,
    @Json(name = "bigIconURL") val bigIconURL: String,
)
