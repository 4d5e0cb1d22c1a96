package com.ad.core.module

import com.ad.core.adBaseManager.AdBaseManager
import com.obleno.common.AdPlayer
import com.obleno.common.analytics.AnalyticsLifecycle

interface AdBaseManagerForModules : AdBaseManager {
    val macroContext: MacroContext?
    val adPlayer: AdPlayer?
    val analyticsLifecycle: AnalyticsLifecycle?
    fun addAd(ad: AdDataForModules)
}

/**
 * The listener's advertising identity, as the ad macros use it.
 */
data class MacroContext(val limitAdTracking: Boolean, val ifa: String?)
