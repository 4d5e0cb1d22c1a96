/*
 * Broadcasts module events and new ad base managers to every connector, in the order the
 * connectors were added.
 */
package com.ad.core.module

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Delivers the events of every ad base manager to every registered connector.
 */
object ModuleManager {
    /**
     * Copy-on-write, so a connector may add or remove connectors inside a callback; that change
     * applies from the next post on.
     */
    private val connectors = CopyOnWriteArrayList<ModuleConnector>()

    fun add(connector: ModuleConnector) {
        // Adding the same connector twice keeps a single entry, so it is never called twice for
        // one post.
        connectors.addIfAbsent(connector)
    }

    fun remove(connector: ModuleConnector) {
        connectors.remove(connector)
    }

    fun post(event: ModuleEvent) {
        connectors.forEach { it.onEventReceived(event) }
    }

    fun post(adBaseManagerForModules: AdBaseManagerForModules) {
        connectors.forEach { it.onReceivedAdBaseManagerForModules(adBaseManagerForModules) }
    }
}
