/*
 * Keeps one companion view in step with the companion chosen by show(), which every model shares
 * through the static current value and registered list. show() stores the companion, then posts
 * checkForNewData on the main thread to each registered model. register() also runs the check at
 * once, so a newly added view gets the banner that is already showing. checkForNewData swaps in a
 * changed companion and resets both tracking flags. It always reports the resource to the
 * listener, together with whether it changed. Tracking URLs then fire at most once for each shown
 * companion.
 */
package com.obleno.obfuscated.model

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import com.ad.core.AdSDK
import com.ad.core.adFetcher.model.Ad
import com.ad.core.companion.internal.AdCompanionModelInterface
import com.ad.core.utils.phone.URLDataTask
import com.obleno.common.SDKError
import com.obleno.common.analytics.AnalyticsCollector
import com.obleno.common.analytics.AnalyticsEvent
import com.obleno.common.analytics.defaultAnalyticsParams
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The companion banner shown by one companion view: the companion of the ad break now playing (set
 * by the stream through show()), its creative-view and click tracking URLs fired once each.
 */
internal class AdCompanionModel(private val companionId: Int) : AdCompanionModelInterface {
    private var listener: AdCompanionModelInterface.Listener? = null
    private var shown: Ad.Companion? = null
    private var viewTracked = false
    private var clickTracked = false

    override fun setListener(l: AdCompanionModelInterface.Listener?) {
        listener = l
    }

    override fun initialize() {
        listener?.onInitializationFinished(companionId)
    }

    override fun register(): Boolean {
        // addIfAbsent keeps a model from being listed twice, so show() notifies it only once; a
        // second register returns false.
        val added = registered.addIfAbsent(this)
        checkForNewData()
        return added
    }

    override fun unregister() {
        registered.remove(this)
    }

    override fun checkForNewData() {
        val companion = current
        // The companions are compared with equals, so calling show() again with the same companion
        // gives changed=false and leaves the tracking flags set.
        val changed = companion != shown
        if (changed) {
            shown = companion
            viewTracked = false
            clickTracked = false
        }
        listener?.onUpdate(companionId, changed, companion?.resource, companion?.resourceType, companion?.clickThrough, companion?.width, companion?.height)
    }

    override fun fireCreatedViewTrackingUrls() {
        if (viewTracked) return
        viewTracked = true
        shown?.creativeViewTrackingUrls?.forEach { fire(it) }
    }

    override fun fireCompanionClickTrackingUrls() {
        if (clickTracked) return
        clickTracked = true
        shown?.clickTrackingUrls?.forEach { fire(it) }
    }

    /**
     * A finger lifted on the banner counts as a click, so it fires the click tracking, still at
     * most once.
     */
    override fun notifyMotionEventUp(event: MotionEvent) = fireCompanionClickTrackingUrls()

    override fun onContentFailedToLoad(errorCode: Int?, errorDescription: String?) {
        val params = defaultAnalyticsParams().toMutableMap()
        params["error"] = SDKError.SDKErrorCode.COMPANION_VIEW_FAILED_TO_LOAD_CONTENT.rawValue.toString()
        errorCode?.let { params["contentErrorCode"] = it }
        errorDescription?.let { params["contentError"] = it }
        shown?.resource?.let { params["companionResource"] = it }
        AdSDK.analytics?.log(AnalyticsEvent("companion-view-content-load-error", "ADREN", AnalyticsCollector.Level.ERROR, params))
    }

    override fun cleanup() {
        unregister()
        listener = null
    }

    private fun fire(url: String) = URLDataTask(url, timeout = 5_000).execute { _, _ -> }

    companion object {
        private val registered = CopyOnWriteArrayList<AdCompanionModel>()

        @Volatile
        private var current: Ad.Companion? = null

        /** The companion to show now (null: none); every registered model is told. */
        fun show(companion: Ad.Companion?) {
            current = companion
            // The listener is always called on the main thread, even when show() runs on another
            // thread; current is volatile, so the posted check reads the latest value.
            Handler(Looper.getMainLooper()).post { registered.forEach { it.checkForNewData() } }
        }
    }
}
