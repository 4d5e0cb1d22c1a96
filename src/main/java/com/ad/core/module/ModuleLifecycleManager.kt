package com.ad.core.module

import com.obleno.core.zc.ZCEventType
import com.obleno.core.zc.ZCManager
import com.obleno.core.zc.ZCManagerListener
import com.obleno.core.zc.model.ZCConfig
import com.obleno.interactivead.InteractivityManager
import com.obleno.mercury.plugin.MercuryAnalyticsPlugin

/**
 * The SDK's modules by id. ZCManager validates their zero-config sections; once initialize() is
 * called, each zero-config load starts the enabled modules with their section (or their default
 * configuration), restarting one whose section changed, and stops the disabled ones.
 */
object ModuleLifecycleManager {
    val modulesMap: MutableMap<String, ModuleLifecycle<*>> = linkedMapOf(
        MercuryAnalyticsPlugin.moduleId to MercuryAnalyticsPlugin,
        InteractivityManager.moduleId to InteractivityManager
    )

    fun register(module: ModuleLifecycle<*>) {
        modulesMap[module.moduleId] = module
    }

    private val zcListener = object : ZCManagerListener {
        override fun onReceiveZCEvent(zcConfig: ZCConfig, eventType: ZCEventType) = start(zcConfig)
    }

    fun initialize() {
        ZCManager.addListener(zcListener)
        start(ZCManager.zcConfig)
    }

    /** The configuration each module was last started or stopped with; an unchanged one is left as is. */
    private val applied = mutableMapOf<String, ModuleLifecycleConfig>()

    @Suppress("UNCHECKED_CAST")
    private fun start(zcConfig: ZCConfig) {
        modulesMap.values.forEach { module ->
            module as ModuleLifecycle<ModuleLifecycleConfig>
            val config = zcConfig.modules[module.moduleId] as? ModuleLifecycleConfig ?: module.defaultConfiguration()
            if (applied.put(module.moduleId, config) == config) return@forEach
            module.uninitialize()
            if (config.enabled) module.initialize(config, null)
        }
    }
}
