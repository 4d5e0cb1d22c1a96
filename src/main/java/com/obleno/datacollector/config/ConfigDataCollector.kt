/*
 * Holds the data-collector module settings: disabled, with an empty baseURL and default endpoints,
 * unless configured.
 */
package com.obleno.datacollector.config

import com.ad.core.module.ModuleLifecycleConfig
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConfigDataCollector(
    override val enabled: Boolean = false,
    val baseURL: String = "",
    val endpoints: ConfigEndpoints = ConfigEndpoints()
) : ModuleLifecycleConfig
