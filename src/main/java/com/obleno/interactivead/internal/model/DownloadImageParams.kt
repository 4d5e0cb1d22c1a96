/*
 * Holds a nullable image URL, title and description, each defaulting to null and mapped to the
 * JSON keys held in the companion constants.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class DownloadImageParams(
    @Json(name = FIELD_IMAGE_URL)
    val imageUrl: String? = null,
    @Json(name = FIELD_IMAGE_TITLE)
    val imageTitle: String? = null,
    @Json(name = FIELD_IMAGE_DESCRIPTION)
    val imageDescription: String? = null,
) : Params() {
    /**
     * The adapter's options and toJson repeat these names as literals, so any change here must be
     * matched there.
     */
    companion object {
        const val FIELD_IMAGE_URL = "imageURL"
        const val FIELD_IMAGE_TITLE = "imageTitle"
        const val FIELD_IMAGE_DESCRIPTION = "imageDescription"
    }
}
