/*
 * Moshi-serializable analytics configuration: a default level plus category and connector entries
 * keyed by name, each defaulting to empty when absent.
 */
package com.obleno.core.zc.model

import com.obleno.common.analytics.AnalyticsCollector
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ZCAnalytics(
    val defaultLevel: AnalyticsCollector.Level = AnalyticsCollector.Level.NONE,
    val categories: Map<String, ZCCategory> = emptyMap(),
    val connectors: Map<String, ZCAnalyticsConnector> = emptyMap()
)
