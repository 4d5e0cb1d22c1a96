/*
 * Holds the SpeechParams settings read from JSON, with each Moshi key matching its property name.
 * It extends DetectorParams by overriding that type's three shared values: extendableTimeInMillis,
 * initialInactivityTimeInMillis and vibrate.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A declared default applies only when its key is absent; an explicit JSON null for a nullable
 * property such as variableListening gives null, not false.
 */
@JsonClass(generateAdapter = true)
internal data class SpeechParams(
    @Json(name = "triggerKeyword") val triggerKeyword: List<String>? = null,
    @Json(name = "multipleKeywords") val multipleKeywords: List<MultipleKeyWordParams>? = null,
    @Json(name = "language") val language: String? = null,
    @Json(name = "silenceStartPosition") val silenceStartPosition: Long? = null,
    @Json(name = "silenceDuration") val silenceDuration: Long? = null,
    @Json(name = "variableListening") val variableListening: Boolean? = false,
    @Json(name = "extendableTimeInMillis") override val extendableTimeInMillis: Long = 0L,
    @Json(name = "initialInactivityTimeInMillis") override val initialInactivityTimeInMillis: Long = 0L,
    @Json(name = "vibrate") override val vibrate: Boolean = true,
    @Json(name = "isExtendedAd") val isExtendedAd: Boolean = false
): DetectorParams()
