/*
 * Holds the three optional strings that describe a pass download, each defaulting to null. The
 * companion constants name the JSON keys they map to and are used by the annotations.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class DownloadPassParams(
    @Json(name = FIELD_PASS_FILE_URL) val passFileUrl: String? = null,
    @Json(name = FIELD_PASS_MIME_TYPE) val passMimeType: String? = null,
    @Json(name = FIELD_FALLBACK_IMAGE_URL) val fallbackImageUrl: String? = null
) : Params() {
    internal companion object {
        const val FIELD_PASS_FILE_URL = "passFileURL"
        const val FIELD_PASS_MIME_TYPE = "passMimeType"
        const val FIELD_FALLBACK_IMAGE_URL = "fallbackImageURL"
    }
}
