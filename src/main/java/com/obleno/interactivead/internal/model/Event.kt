/*
 * Pairs a required method with an optional action, which map to the JSON keys method and
 * actionType.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class Event(
    @Json(name = "method") val method: MethodTypeData,
    @Json(name = "actionType") val action: ActionTypeData?
)
