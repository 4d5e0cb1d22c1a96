/*
 * Holds optional title text and a color that defaults to the companion value when omitted.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InAppTitle(
    val text: String? = null,
    val color : String = DEFAULT_COLOR,
) {
    companion object {
        const val DEFAULT_COLOR = "#FFFFFF"
    }
}
