package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One analytics event as Pinpoint takes it.
 */
@JsonClass(generateAdapter = true)
internal data class Event(
    @Json(name = "EventType")
    val eventType: String,
    @Json(name = "Attributes")
    val attributes: Map<String, Any?>,
    @Json(name = "Metrics")
    val metrics: Map<String, Any?>,
    @Json(name = "Timestamp")
    val timestamp: String,
    @Json(name = "ClientSdkVersion")
    val clientSdkVersion: String,
    @Json(name = "AppPackageName")
    val appPackageName: String,
    @Json(name = "AppTitle")
    val appTitle: String,
    @Json(name = "AppVersionCode")
    val appVersionCode: String,
    @Json(name = "SdkName")
    val sdkName: String,
    @Json(name = "Session")
    val session: Session)
