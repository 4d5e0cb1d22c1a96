/*
 * Holds the result for one event: a message and an integer status code, from the keys Message and
 * StatusCode.
 */
package com.obleno.core.analytics.internal.model.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class EventsItemResponse(
    @Json(name = "Message")
    val message: String,
    @Json(name = "StatusCode")
    val statusCode: Int)
