/*
 * Parameters for a permission action: an optional list of strings read from the JSON key list,
 * defaulting to null.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PermissionParams(
    @Json(name = "list")
    val list: List<String>? = null,
) : Params() {
    companion object {
        const val FIELD_LIST = "list"
    }
}
