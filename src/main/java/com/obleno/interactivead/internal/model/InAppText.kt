/*
 * Holds styled text parsed from JSON: optional content and alignment, plus a size and color that
 * fall back to the companion defaults when absent.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InAppText(
    @Json(name = "content") val content : String? = null,
    val size: Double = DEFAULT_SIZE,
    val color: String = DEFAULT_COLOR,
    val alignment: String? = null,
) {
    companion object {
        const val DEFAULT_SIZE = 16.0
        const val DEFAULT_COLOR = "#FFFFFF"
    }
}
