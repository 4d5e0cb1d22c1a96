package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The session an event belongs to; duration and stop time only for a stopped session.
 */
@JsonClass(generateAdapter = true)
internal data class Session(
    @Json(name = "Id")
    val id: String,
    @Json(name = "Duration")
    val duration: Long?,
    @Json(name = "StartTimestamp")
    val startTimestamp: String?,
    @Json(name = "StopTimestamp")
    val stopTimestamp: String?)
