/*
 * Receives each logged event through onLog and a send signal through onSend.
 */
package com.obleno.common.analytics

import androidx.annotation.Keep

@Keep
interface AnalyticsConnector {
    fun onLog(analyticsEvent: AnalyticsEvent)
    fun onSend()
}
