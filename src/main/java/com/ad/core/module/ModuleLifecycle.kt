package com.ad.core.module

import kotlin.reflect.KClass

/**
 * A module of the SDK started with its zero-config section.
 */
interface ModuleLifecycle<T : ModuleLifecycleConfig> {
    val moduleId: String
    val configClass: KClass<T>
    fun defaultConfiguration(): T
    fun initialize(config: T?, callback: (() -> Unit)?)
    fun uninitialize()
    fun validatedConfiguration(config: Any): T
}
