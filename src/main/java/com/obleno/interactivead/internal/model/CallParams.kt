/*
 * Carries a required number and a directCall flag that is false when its JSON key is absent.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class CallParams(
    @Json(name = "number") val number: String,
    @Json(name = "directCall") val directCall: Boolean = false
) : Params()
