/*
 * Pairs optional custom data with an id that defaults to a random UUID string.
 */
package com.obleno.common.analytics

import androidx.annotation.Keep
import java.util.UUID

@Keep
data class AnalyticsLifecycle(val customData: AnalyticsCustomData?, val id: String = UUID.randomUUID().toString())
