/*
 * Holds the plugin's settings, which a generated Moshi adapter parses from JSON; the defaults give
 * a disabled plugin with no endpoint.
 */
package com.obleno.mercury.plugin.config

import com.ad.core.module.ModuleLifecycleConfig
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConfigMercuryAnalyticsPlugin(
    override val enabled: Boolean = false,
    val mercuryEndpoint: String = "",
    val eventBatchSize: Int = 25
): ModuleLifecycleConfig
