/*
 * Pairs one endpoint result with a map of event results keyed by string, from the keys
 * EndpointItemResponse and EventsItemResponse.
 */
package com.obleno.core.analytics.internal.model.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class PinpointResponse(
    @Json(name = "EndpointItemResponse")
    val endpointItemResponse: EndpointItemResponse,
    @Json(name = "EventsItemResponse")
    val eventsItemResponse: Map<String, EventsItemResponse>)
