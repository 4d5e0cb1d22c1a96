/*
 * Wraps the Results object as a map from string keys to PinpointResponse values.
 */
package com.obleno.core.analytics.internal.model.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class PinpointResults(
    @Json(name = "Results")
    val results: Map<String, PinpointResponse>)
