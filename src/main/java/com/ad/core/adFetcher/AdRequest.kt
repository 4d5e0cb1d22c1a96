package com.ad.core.adFetcher

import android.net.Uri
import com.ad.core.palSdk.PalNonceHandlerInterface
import com.obleno.common.analytics.AnalyticsCustomData
import com.obleno.common.analytics.AnalyticsLifecycle

/**
 * An ad request: its uri and the lifecycle its analytics events are tied to.
 */
open class AdRequest(analyticsCustomData: AnalyticsCustomData?) {
    val analyticsLifecycle: AnalyticsLifecycle? = AnalyticsLifecycle(analyticsCustomData)
    var uri: Uri = Uri.EMPTY
    var palNonceHandler: PalNonceHandlerInterface? = null
}
