/*
 * initializeModel registers a module connector and an app-state listener. ModuleManager hands the
 * connector an ad-break manager, and attach() takes that manager's player. The surface and state
 * set by the view are stored, so whichever player attaches later can be given them. Player
 * callbacks become listener calls tagged with videoViewId. cleanupModel undoes the registrations
 * and detaches the player.
 */
package com.obleno.obfuscated.model

import android.view.MotionEvent
import android.view.Surface
import com.ad.core.AdSDK
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adFetcher.model.Ad
import com.ad.core.module.AdBaseManagerForModules
import com.ad.core.module.ModuleConnector
import com.ad.core.module.ModuleEvent
import com.ad.core.module.ModuleManager
import com.ad.core.multiprocess.ProcessIpcModelInterface
import com.ad.core.utils.phone.URLDataTask
import com.ad.core.video.AdVideoPlayState
import com.ad.core.video.internal.AdVideoModelInterface
import com.obleno.common.AdPlayer
import com.obleno.common.video.AdVideoState

/**
 * The video of the ad break now playing, for one video view: while initialized it follows the ad
 * breaks (as a module connector), gives the break's player the view's surface and state, reports
 * the player's video events and the ad's click-through, and fires the ad's click tracking once.
 */
internal class AdVideoModel(private val videoViewId: Int) : AdVideoModelInterface {
    private var listener: AdVideoModelInterface.Listener? = null
    private var manager: AdBaseManagerForModules? = null
    private var player: AdPlayer? = null
    private var ad: Ad? = null
    private var clickTracked = false
    private var surface: Surface? = null
    private var state: AdVideoState? = null

    override fun setListener(l: AdVideoModelInterface.Listener?) {
        listener = l
    }

    override fun initializeModel() {
        ModuleManager.add(connector)
        AdSDK.uiProcessIpcModel?.addListener(appState)
        listener?.onInitializationFinished(videoViewId)
    }

    override fun cleanupModel() {
        ModuleManager.remove(connector)
        AdSDK.uiProcessIpcModel?.removeListener(appState)
        // Detaching removes the player listener and takes the view's surface off the player, so
        // the player no longer reports to this model.
        attach(null)
        listener?.onCleanupFinished(videoViewId)
    }

    override fun setSurface(surface: Surface) {
        // The player drops the old surface before it takes the new one. The surface is kept even
        // when there is no player, so attach() can hand it to the next player.
        this.surface?.let { player?.clearVideoSurface(it) }
        this.surface = surface
        player?.setVideoSurface(surface)
    }

    override fun clearSurface() {
        surface?.let { player?.clearVideoSurface(it) }
        surface = null
    }

    override fun setAdVideoState(state: AdVideoState) {
        this.state = state
        player?.setVideoState(state)
    }

    override fun fireClickTrackingUrls() {
        // This fires once per ad, because setAd clears the flag when a different ad starts.
        if (clickTracked) return
        clickTracked = true
        ad?.videoClickTrackingUrls?.forEach { URLDataTask(it, timeout = 5_000).execute { _, _ -> } }
    }

    override fun notifyMotionEventUp(event: MotionEvent) = fireClickTrackingUrls()

    /** Moves the view's surface and state to the player of a new ad break (null: none). */
    private fun attach(newManager: AdBaseManagerForModules?) {
        // The old player is unhooked first, so its events stop reaching the listener once the
        // switch happens.
        player?.let { old ->
            old.removeListener(playerListener)
            surface?.let { old.clearVideoSurface(it) }
        }
        manager = newManager
        player = newManager?.adPlayer
        // The ad stays unset until DidStartPlaying names one; if an ad was set before, the
        // listener is told the click-through is now null.
        setAd(null)
        player?.let { new ->
            new.addListener(playerListener)
            surface?.let { new.setVideoSurface(it) }
            state?.let { new.setVideoState(it) }
        }
    }

    private fun setAd(newAd: Ad?) {
        // The same ad again, compared with equals, is ignored, so the listener is not told twice
        // and click tracking is not re-armed.
        if (newAd == ad) return
        ad = newAd
        clickTracked = false
        listener?.onVideoClickThroughChanged(videoViewId, newAd?.videoClickThrough)
    }

    private val connector = object : ModuleConnector {
        override fun onReceivedAdBaseManagerForModules(adBaseManagerForModules: AdBaseManagerForModules) = attach(adBaseManagerForModules)

        override fun onEventReceived(event: ModuleEvent) {
            // Events from any manager other than the attached one are dropped.
            if (event.adBaseManagerForModules != manager) return
            when (event.type) {
                AdEvent.Type.State.DidStartPlaying -> setAd(event.ad as? Ad)
                // When all ads are done the player is detached, which releases the view's surface
                // from it.
                AdEvent.Type.State.AllAdsCompleted -> attach(null)
                else -> {}
            }
        }
    }

    /**
     * Each player callback becomes a play-state change and, where one exists, the matching
     * specific event, both carrying videoViewId.
     */
    private val playerListener = object : AdPlayer.Listener {
        // Errors, loading and seeks are not passed on to the view.
        override fun onError(error: String) {}
        override fun onLoading(cuePointIndex: Int?) {}
        override fun onLoadingFinished(cuePointIndex: Int?) {}
        override fun onSeekToTrackEnd(currentTrackIndex: Int) {}

        override fun onEnded() {
            listener?.onVideoPlayStateChanged(videoViewId, AdVideoPlayState.FINISHED)
            listener?.onVideoEnded(videoViewId)
        }

        override fun onBuffering() {
            listener?.onVideoPlayStateChanged(videoViewId, AdVideoPlayState.BUFFERING)
            listener?.onVideoBufferingStart(videoViewId)
        }

        override fun onBufferingFinished() = listener?.onVideoBufferingEnd(videoViewId) ?: Unit

        override fun onPlay() {
            listener?.onVideoPlayStateChanged(videoViewId, AdVideoPlayState.PLAYING)
            listener?.onVideoStarted(videoViewId)
        }

        override fun onPause() = listener?.onVideoPlayStateChanged(videoViewId, AdVideoPlayState.PAUSED) ?: Unit
        override fun onResume() = listener?.onVideoPlayStateChanged(videoViewId, AdVideoPlayState.PLAYING) ?: Unit

        override fun onVideoSizeChanged(player: AdPlayer, width: Int, height: Int) =
            listener?.onVideoSizeChanged(videoViewId, width, height) ?: Unit
    }

    /**
     * Foreground changes of the app process, reported by the UI-process IPC model, are passed on
     * with the view's id.
     */
    private val appState = object : ProcessIpcModelInterface.Listener {
        override fun onUpdateProcessState(newForegroundState: Boolean) =
            listener?.onAppStateChanged(videoViewId, newForegroundState) ?: Unit
    }
}
