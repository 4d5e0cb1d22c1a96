/*
 * Holds one action as parsed from JSON: its id, optional params, a notification map, and lists of
 * strings keyed by tracking event name.
 */
package com.obleno.interactivead.internal.model

import com.obleno.interactivead.internal.action.Action
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every field has a default, so an object without an id parses to NONE.
 */
@JsonClass(generateAdapter = true)
internal data class ActionTypeData(
	@Json(name = "id") val id: Action.ActionId = Action.ActionId.NONE,
	@Json(name = "params") val params: Params? = null,
	@Json(name = "notifications") val notifications: Map<String, InteractiveNotification>? = null,
	@Json(name = "trackingEvents") val trackingEvents: Map<String, List<String>>? = null
)
