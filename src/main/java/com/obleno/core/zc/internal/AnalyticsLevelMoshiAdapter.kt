/*
 * Moshi adapter that maps analytics level strings in JSON to AnalyticsCollector.Level values, and
 * writes a level back out as its rawValue string.
 */
package com.obleno.core.zc.internal

import com.obleno.common.analytics.AnalyticsCollector
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.util.Locale

internal class AnalyticsLevelMoshiAdapter {

    @FromJson
    fun fromJson(jsonString: String?): AnalyticsCollector.Level {
        // Matching ignores case by lowercasing with Locale.ROOT, so "ERROR" gives ERROR; null or
        // any unrecognized string falls back to NONE.
        return when (jsonString?.lowercase(Locale.ROOT)) {
            "error" -> AnalyticsCollector.Level.ERROR
            "info" -> AnalyticsCollector.Level.INFO
            else -> AnalyticsCollector.Level.NONE
        }
    }

    @ToJson
    fun toJson(level: AnalyticsCollector.Level): String {
        return level.rawValue
    }
}
