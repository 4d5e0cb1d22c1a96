/*
 * Holds one detection method parsed from JSON by a Moshi-generated adapter, with defaults so that
 * absent fields still produce an object.
 */
package com.obleno.interactivead.internal.model

import com.obleno.interactivead.internal.detection.Detector.DetectionId
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A missing "id" becomes DetectionId.NONE and missing "trackingEvents" becomes an empty map, while
 * absent "params" and "notifications" stay null.
 */
@JsonClass(generateAdapter = true)
internal data class MethodTypeData(
    @Json(name = "id") val id: DetectionId = DetectionId.NONE,
    @Json(name = "params") val params: Params? = null,
    @Json(name = "notifications") val notifications: Map<String, InteractiveNotification>? = null,
    @Json(name = "trackingEvents") val trackingEvents: Map<String, List<String>> = HashMap()
)
