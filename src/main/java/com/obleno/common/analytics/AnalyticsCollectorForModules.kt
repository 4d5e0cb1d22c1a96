/*
 * Extends the collector with calls to log an event and to send.
 */
package com.obleno.common.analytics

import androidx.annotation.Keep

@Keep
interface AnalyticsCollectorForModules : AnalyticsCollector {
    fun log(event: AnalyticsEvent)
    fun send()
}
