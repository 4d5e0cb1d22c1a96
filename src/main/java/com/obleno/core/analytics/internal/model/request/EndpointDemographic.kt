package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The device and platform, read from the running system by default.
 */
@JsonClass(generateAdapter = true)
internal data class EndpointDemographic(
    @Json(name = "Make")
    val make: String = android.os.Build.MANUFACTURER ?: "",
    @Json(name = "Model")
    val model: String = android.os.Build.MODEL ?: "",
    @Json(name = "Platform")
    val platform: String = "ANDROID",
    @Json(name = "PlatformVersion")
    val platformVersion: String = android.os.Build.VERSION.RELEASE ?: "",
    @Json(name = "Locale")
    val locale: String = java.util.Locale.getDefault().toString())
