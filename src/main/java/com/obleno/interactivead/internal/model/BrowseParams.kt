/*
 * Carries the url for a browse action as one kind of Params.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class BrowseParams(
        @Json(name = "url") val url: String,
) : Params()
