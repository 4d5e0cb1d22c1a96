package com.ad.core

import android.annotation.SuppressLint
import android.content.Context
import com.ad.core.analytics.AnalyticsCollectorImpl
import com.ad.core.multiprocess.ProcessIpcModelInterface
import com.obleno.common.analytics.AnalyticsCollectorForModules

/**
 * Entry point of the ad SDK in the host's main process: the application context, the analytics
 * collector the SDK logs to, and the foreground state of the UI process.
 */
@SuppressLint("StaticFieldLeak")
object AdSDK {
    var applicationContext: Context? = null
    var analytics: AnalyticsCollectorForModules? = AnalyticsCollectorImpl()
    var uiProcessIpcModel: ProcessIpcModelInterface? = null
}

/**
 * The SDK's context in the second process.
 */
@SuppressLint("StaticFieldLeak")
object AdSDKSecondProcess {
    var applicationContext: Context? = null
}
