/*
 * Holds a skip offset in milliseconds, read from the JSON key named by the companion constant, and
 * 0 when that key is absent.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SkipParams(
    @Json(name = FIELD_SKIP_OFFSET_IN_MILLIS) val skipOffsetInMillis: Int = 0
) : Params() {
    companion object {
        const val FIELD_SKIP_OFFSET_IN_MILLIS = "skipOffsetInMillis"
    }
}
