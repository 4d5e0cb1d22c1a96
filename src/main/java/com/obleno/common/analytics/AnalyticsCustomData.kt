/*
 * Wraps an optional map whose values may also be null.
 */
package com.obleno.common.analytics

import androidx.annotation.Keep

@Keep
data class AnalyticsCustomData(val params: Map<String, Any?>?)
