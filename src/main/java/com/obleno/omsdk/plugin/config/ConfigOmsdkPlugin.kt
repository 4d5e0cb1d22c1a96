/*
 * Holds the single enabled flag, true by default, which this plugin's ModuleLifecycleConfig
 * exposes.
 */
package com.obleno.omsdk.plugin.config

import com.ad.core.module.ModuleLifecycleConfig
import com.squareup.moshi.JsonClass

@JsonClass(
    generateAdapter = true
)
data class ConfigOmsdkPlugin(
    override val enabled: Boolean = true
): ModuleLifecycleConfig
