package com.ad.core.module

/**
 * The SDK's modules by id; ZCManager validates their configs and they are started from it.
 */
object ModuleLifecycleManager {
    val modulesMap: MutableMap<String, ModuleLifecycle<*>> = LinkedHashMap()

    fun register(module: ModuleLifecycle<*>) {
        modulesMap[module.moduleId] = module
    }
}
