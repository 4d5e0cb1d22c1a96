/*
 * Configuration for the interactive-ad module, exposing enabled through ModuleLifecycleConfig.
 * Every property has a default, so any JSON key may be absent when Moshi decodes it.
 */
package com.obleno.interactivead.config

import com.ad.core.module.ModuleLifecycleConfig
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConfigInteractiveAd(override val enabled: Boolean = true,
                               val enableAWSTranscriber: Boolean = false,
                               val maxMicOpen: Double = 10.0,
                               val ignoreSilenceDuration: Boolean = true,
                               val speech: Map<String, Any> = mapOf()) :
    ModuleLifecycleConfig
