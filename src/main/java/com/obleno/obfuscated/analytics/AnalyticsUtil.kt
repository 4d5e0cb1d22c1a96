package com.obleno.obfuscated.analytics

import com.ad.core.module.AdBaseManagerForModules
import com.ad.core.module.AdDataForModules
import com.obleno.common.analytics.defaultAnalyticsParams

/**
 * The params every SDK analytics event carries: the app state, the ad break's lifecycle id and the
 * ad's id when known, then the given extra params.
 */
object AnalyticsUtil {
    fun defaultAnalyticsParams(
        adBaseManagerForModules: AdBaseManagerForModules?,
        adData: AdDataForModules?,
        extraParams: Map<String, Any>?
    ): Map<String, Any> {
        val params = LinkedHashMap(defaultAnalyticsParams())
        adBaseManagerForModules?.analyticsLifecycle?.let { params["adsLifecycleId"] = it.id }
        adData?.id?.let { params["adId"] = it }
        extraParams?.let { params.putAll(it) }
        return params
    }
}
