package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The device the events come from.
 */
@JsonClass(generateAdapter = true)
internal data class Endpoint(
    @Json(name = "Id")
    val id: String,
    @Json(name = "User")
    val user: EndpointUser,
    @Json(name = "Demographic")
    val demographic: EndpointDemographic,
    @Json(name = "Location")
    val location: EndpointLocation)
