/*
 * Holds one analytics category's settings: an optional level, null when unset, and IDs to exclude.
 */
package com.obleno.core.zc.model

import com.obleno.common.analytics.AnalyticsCollector
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ZCCategory(
    var level: AnalyticsCollector.Level? = null,
    val excludeIds: List<String> = emptyList()
)
