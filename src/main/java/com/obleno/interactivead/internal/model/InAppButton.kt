/*
 * Describes a button with required text, a color defaulting to DEFAULT_COLOR and an optional
 * action type. id is kept out of JSON and takes the next shared counter value, so the first
 * instance gets 1.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class InAppButton(
    @Transient val id: Int = ++currentInt,
    @Json(name = "text") val text: String,
    @Json(name = "color") val color: String = DEFAULT_COLOR,
    @Json(name = "actionType") val actionType: ActionTypeData? = null
) {
    companion object {
        private var currentInt: Int = 0
        const val DEFAULT_COLOR = "#FFFFFF"
    }
}
