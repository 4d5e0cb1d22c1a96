/*
 * Fans analytics out: each log or send call is forwarded to every registered connector, in the
 * order they were added.
 */
package com.ad.core.analytics

import com.obleno.common.analytics.AnalyticsConnector
import com.obleno.common.analytics.AnalyticsCollectorForModules
import com.obleno.common.analytics.AnalyticsEvent
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands each logged event to every registered connector; a connector is held once.
 */
class AnalyticsCollectorImpl : AnalyticsCollectorForModules {
    /**
     * Copy-on-write, so a connector may be added or removed while an event is being delivered;
     * that delivery keeps iterating its own snapshot.
     */
    private val connectors = CopyOnWriteArrayList<AnalyticsConnector>()

    override fun add(connector: AnalyticsConnector) {
        connectors.addIfAbsent(connector)
    }

    override fun remove(connector: AnalyticsConnector) {
        connectors.remove(connector)
    }

    override fun log(event: AnalyticsEvent) {
        connectors.forEach { it.onLog(event) }
    }

    override fun send() {
        connectors.forEach { it.onSend() }
    }
}
