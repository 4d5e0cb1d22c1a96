package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The user of the endpoint.
 */
@JsonClass(generateAdapter = true)
internal data class EndpointUser(
    @Json(name = "UserId")
    val userId: String)
