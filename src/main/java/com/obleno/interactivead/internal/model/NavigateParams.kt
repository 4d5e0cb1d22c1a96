/*
 * Holds the parameters for a navigation action: a coordinate pair, a label, a query, a navigation
 * app name and a fallback URI. Every field is optional and defaults to null.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NavigateParams(
    @Json(name = "latitude")
    val latitude: Double? = null,
    @Json(name = "longitude")
    val longitude: Double? = null,
    @Json(name = "label")
    val label: String? = null,
    @Json(name = "query")
    val query: String? = null,
    @Json(name = "navigationApp")
    val navigationApp: String? = null,
    @Json(name = "fallBackUri")
    val fallbackUri: String? = null,
) : Params() {
    companion object {
        const val FIELD_LATITUDE = "latitude"
        const val FIELD_LONGITUDE = "longitude"
        const val FIELD_LABEL = "label"
        const val FIELD_QUERY = "query"
        const val FIELD_NAVIGATION_APP = "navigationApp"
        const val FIELD_FALLBACK_URI = "fallBackUri"
    }

}
