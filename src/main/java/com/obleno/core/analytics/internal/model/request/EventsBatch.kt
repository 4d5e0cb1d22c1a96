package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The endpoint and the events it sends, keyed by event id.
 */
@JsonClass(generateAdapter = true)
internal data class EventsBatch(
    @Json(name = "Endpoint")
    val endpoint: Endpoint,
    @Json(name = "Events")
    val events: Map<String, Event>)
