/*
 * A module's configuration; ModuleLifecycleManager initializes the module only when enabled is
 * true.
 */
package com.ad.core.module

interface ModuleLifecycleConfig {
    val enabled: Boolean
}
