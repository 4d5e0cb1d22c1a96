package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The device's country, from its locale by default.
 */
@JsonClass(generateAdapter = true)
internal data class EndpointLocation(
    @Json(name = "Country")
    val country: String = java.util.Locale.getDefault().country)
