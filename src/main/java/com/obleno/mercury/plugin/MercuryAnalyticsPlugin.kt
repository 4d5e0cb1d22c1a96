/*
 * Connects a Mercury analytics tracker to the ad SDK's module lifecycle. initialize builds worker
 * dependencies from the config and the SDK's application context, adds a tracker over them to the
 * SDK's analytics and keeps their network observer. uninitialize cancels that observer, removes
 * the tracker and disposes the event database. validatedConfiguration clamps the batch size and
 * disables configs whose endpoint is not a well-formed URL.
 */
package com.obleno.mercury.plugin

import android.annotation.SuppressLint
import com.ad.core.AdSDK
import com.ad.core.module.ModuleLifecycle
import com.obleno.common.log.DefaultLogger
import com.obleno.mercury.plugin.config.ConfigMercuryAnalyticsPlugin
import com.obleno.mercury.plugin.internal.db.MercuryEventDatabase
import com.obleno.obfuscated.worker.DefaultWorkerDependencies
import com.obleno.obfuscated.tracking.MercuryAnalyticsTracker
import com.obleno.obfuscated.network.NetworkObserver
import java.net.MalformedURLException
import java.net.URL
import kotlin.reflect.KClass

object MercuryAnalyticsPlugin : ModuleLifecycle<ConfigMercuryAnalyticsPlugin> {

    private const val TAG = "MercuryAnalyticsPlugin"

    override val moduleId: String = "mercuryAnalytics"
    override val configClass: KClass<ConfigMercuryAnalyticsPlugin> = ConfigMercuryAnalyticsPlugin::class

    private var isInitialized: Boolean = false
    private var mercuryAnalytics: MercuryAnalyticsTracker? = null

    @SuppressLint("StaticFieldLeak")
    private var networkObserver: NetworkObserver? = null

    override fun defaultConfiguration(): ConfigMercuryAnalyticsPlugin {
        return ConfigMercuryAnalyticsPlugin()
    }

    override fun initialize(config: ConfigMercuryAnalyticsPlugin?, callback: (() -> Unit)?) {
        // Every path in this method invokes the callback exactly once, even when setup is skipped.
        if (isInitialized || config == null) {
            callback?.invoke()
            return
        }

        // This is set before the checks below, so a missing context or an empty endpoint still
        // leaves the plugin marked initialized.
        isInitialized = true
        with(AdSDK) {
            if (applicationContext == null || config.mercuryEndpoint.isEmpty()) {
                DefaultLogger.e(TAG, "ZeroConfiguration invalid or context missing. Unable to register for analytics.")
                callback?.invoke()
                return
            }

            val workerDependencies = DefaultWorkerDependencies(config, applicationContext!!).apply {
                // Keeps the dependencies' observer so that uninitialize can cancel it.
                networkObserver = deviceNetworkObserver
            }

            mercuryAnalytics = MercuryAnalyticsTracker(workerDependencies).apply {
                analytics?.add(this)
            }
        }

        callback?.invoke()
    }

    override fun uninitialize() {
        if (!isInitialized) return

        isInitialized = false

        // The also block runs even when the observer is null, so the field is cleared either way.
        networkObserver?.cancelNetworkObservation()
            .also { networkObserver = null }

        // The database is disposed only if a tracker was created, but the field is reset in every
        // case.
        mercuryAnalytics?.let {
            AdSDK.analytics?.remove(it)
            MercuryEventDatabase.disposeDatabase()
        }.also { mercuryAnalytics = null }
    }

    override fun validatedConfiguration(config: Any): ConfigMercuryAnalyticsPlugin {
        return (config as? ConfigMercuryAnalyticsPlugin)
            ?.let {
                // Clamps the batch size to the range 10 to 150: 5 becomes 10, 200 becomes 150, and
                // 25 stays as it is.
                val eventBatchSize = it.eventBatchSize.coerceAtLeast(10).coerceAtMost(150)

                try {
                    // An empty or protocol-less endpoint makes URL throw, which yields a disabled
                    // config with the default endpoint and batch size.
                    URL(it.mercuryEndpoint)
                    ConfigMercuryAnalyticsPlugin(it.enabled, it.mercuryEndpoint, eventBatchSize)
                } catch (e: MalformedURLException) {
                    ConfigMercuryAnalyticsPlugin(false)
                }
            } ?: ConfigMercuryAnalyticsPlugin()
    }
}
