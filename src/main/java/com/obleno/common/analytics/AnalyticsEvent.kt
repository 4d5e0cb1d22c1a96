package com.obleno.common.analytics

import androidx.annotation.Keep
import com.obleno.common.CommonContext
import com.obleno.common.extension.toIso8601
import com.squareup.moshi.JsonClass
import java.util.Date

@Keep
@JsonClass(generateAdapter = true)
data class AnalyticsEvent(val id: String, val category: String, val level: AnalyticsCollector.Level, val params: Map<String, Any?>, val customParams: Map<String, Any?>? = null) {
    /**
     * Set at construction, and carried through JSON by the adapter; copies get a new time; empty if
     * formatting yields null.
     */
    var timestamp = Date().toIso8601() ?: ""
}

/**
 * Foreground state is read on each call.
 */
@Keep
fun defaultAnalyticsParams(): Map<String, Any> = mutableMapOf<String, Any>(
        "appState" to if (CommonContext.isInForeground()) "fg" else "bg"
)
