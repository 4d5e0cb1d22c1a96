package com.obleno.interactivead.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Layout configuration for an in-app message.
 *
 * @property backdropColor Hex color for the backdrop behind the message (e.g. "#000000").
 * @property backdropAlpha Opacity of the backdrop.
 * @property backgroundColor Hex color for the message background.
 * @property borderColor Hex color for the message border.
 * @property borderWidth Border width, or null if not specified.
 * @property roundCorners Corner radius.
 * @property alpha Opacity of the message itself.
 */
@JsonClass(generateAdapter = true)
data class InAppLayout(
    @Json(name = "backdropColor")
    val backdropColor: String = DEFAULT_BACKDROP_COLOR,

    @Json(name = "backdropAlpha")
    val backdropAlpha: Double = DEFAULT_BACKDROP_ALPHA,

    @Json(name = "backgroundColor")
    val backgroundColor: String = DEFAULT_BACKGROUND_COLOR,

    @Json(name = "borderColor")
    val borderColor: String = DEFAULT_BORDER_COLOR,

    @Json(name = "borderWidth")
    val borderWidth: Double? = null,

    @Json(name = "roundCorners")
    val roundCorners: Double = DEFAULT_BORDER_WIDTH,

    @Json(name = "alpha")
    val alpha: Double = DEFAULT_BACKGROUND_ALPHA
) {
    /**
     * The generated adapter uses these defaults for any key missing from the JSON. Changing them
     * changes the parsed result of such payloads.
     */
    companion object {
        const val DEFAULT_BACKDROP_COLOR = "#000000"
        const val DEFAULT_BACKDROP_ALPHA = 0.254
        const val DEFAULT_BACKGROUND_COLOR = "#3E80A4"
        const val DEFAULT_BORDER_COLOR = "#4C91B8"
        /**
         * Also used as the roundCorners default. borderWidth itself defaults to null.
         */
        const val DEFAULT_BORDER_WIDTH = 4.0
        const val DEFAULT_BACKGROUND_ALPHA = 0.96
    }
}
