/*
 * Declares a ranked logging level and a collector that connectors can be added to or removed from.
 */
package com.obleno.common.analytics

import androidx.annotation.Keep
import kotlin.math.sign

@Keep
interface AnalyticsCollector {
    enum class Level(val rawValue: String, private val intValue: Int) {
        NONE("none", 0),
        ERROR("error", 1),
        INFO("info", 2);

        /**
         * Returns the sign of the rank difference, so ERROR.compare(INFO) is sign(1 - 2) = -1.
         */
        fun compare(level2: Level) = (intValue - level2.intValue).sign
    }

    fun add(connector: AnalyticsConnector)
    fun remove(connector: AnalyticsConnector)
}
