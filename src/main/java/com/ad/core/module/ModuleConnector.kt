/*
 * Receives each module event and each new ad base manager from ModuleManager.
 */
package com.ad.core.module

interface ModuleConnector {
    fun onEventReceived(event: ModuleEvent)
    fun onReceivedAdBaseManagerForModules(adBaseManagerForModules: AdBaseManagerForModules)
}
