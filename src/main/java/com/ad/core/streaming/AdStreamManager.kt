/*
 * Ties an AdPlayer to ad-break bookkeeping. The player listener relays playback to the Listener
 * callbacks. A subclass reports breaks through adBreakDetected, which ends any open break, creates
 * a StreamAdBaseManager, schedules the break's end on a main-looper handler and fetches the
 * break's VAST. When the timer fires, an ad queued by playMediaFile plays first; otherwise
 * adBreakFinished sends adBreakEnded and AllAdsCompleted. State is unsynchronized, and the timer
 * and URLDataTask callbacks run on the main thread.
 */
package com.ad.core.streaming

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adFetcher.model.Ad
import com.ad.core.module.AdBaseManagerForModules
import com.ad.core.module.AdDataForModules
import com.ad.core.module.MacroContext
import com.ad.core.module.ModuleEvent
import com.ad.core.module.ModuleManager
import com.ad.core.utils.phone.ResultIO
import com.ad.core.utils.phone.URLDataTask
import com.ad.core.vastparser.AdParser
import com.obleno.common.AdPlayer
import com.obleno.common.SDKError
import com.obleno.obfuscated.model.AdCompanionModel
import com.obleno.obfuscated.url.StreamUrl
import com.obleno.player.InternalAdPlayer
import java.lang.ref.WeakReference

/**
 * Plays a stream through an AdPlayer and turns the ad breaks its metadata announces into
 * adBreakStarted/adBreakEnded for the listeners and module events for the SDK's modules. A break
 * ends after its duration (after the ad a module added to it, when there is one), or when the
 * stream is played again after an ad.
 */
abstract class AdStreamManager(settings: AdManagerStreamingSettings?) {

    /**
     * onCompanionReceived has an empty default body, so implementations may leave it out.
     */
    interface Listener {
        fun adBreakStarted(adStreamManager: AdStreamManager, adBaseManager: AdBaseManager)
        fun adBreakEnded(adStreamManager: AdStreamManager, adBaseManager: AdBaseManager)
        fun didFinishPlayingUrl(adStreamManager: AdStreamManager, url: Uri)
        fun didPausePlayingUrl(adStreamManager: AdStreamManager, url: Uri)
        fun didResumePlayingUrl(adStreamManager: AdStreamManager, url: Uri)
        fun willStartPlayingUrl(adStreamManager: AdStreamManager, url: Uri)
        fun onDvrMetadataReceived(adStreamManager: AdStreamManager, dvrBufferInfo: DvrBufferInfo?)
        fun onError(adStreamManager: AdStreamManager, error: Error)
        fun onMetadataChanged(adStreamManager: AdStreamManager, metadata: AdPlayer.MetadataItem)
        fun onCompanionReceived(adStreamManager: AdStreamManager, adId: String?, ad: Ad?, vastUri: Uri, clickthroughUrl: String?) {}
    }

    /**
     * Without settings, or without a player in them, an InternalAdPlayer is created.
     */
    val player: AdPlayer = settings?.adPlayerInstance ?: InternalAdPlayer()
    /**
     * The stream uri last passed to playUri. Pause, resume and finish callbacks report it, and
     * adBreakDetected reads its listener id.
     */
    var latestUri: Uri? = null
    /**
     * Set by adBreakDetected and cleared by adBreakFinished. Comparing against it tells a stale
     * VAST answer apart from the current break.
     */
    var currentAdBaseManager: AdBaseManager? = null
        private set
    /**
     * True while an ad queued by playMediaFile plays instead of the stream. During that time
     * metadata is ignored and the player's end means the ad ended.
     */
    var isPlayingExtendedAd = false
        private set
    /**
     * Weak references: a listener the caller stops referencing is dropped without notice. Its dead
     * entry remains until removeListener runs.
     */
    val listenerList: MutableList<WeakReference<Listener>> = mutableListOf()

    private val handler = Handler(Looper.getMainLooper())
    /**
     * At the break's end, a queued ad takes over and the break stays open until playUri(uri, true)
     * or the next detected break ends it. Without a queued ad, the break ends now.
     */
    private val breakEnd = Runnable { addedAd?.let { playAddedAd(it) } ?: adBreakFinished() }
    private var addedAd: AdDataForModules? = null
    /**
     * Set by playUri and cleared on the first onPlay, so onFirstChunkPlay runs once per load; stop
     * clears it too.
     */
    private var awaitingFirstChunk = false

    private val playerListener = object : AdPlayer.Listener {
        // Every player error becomes PLAYBACK_ERROR, and the player's message is not passed on.
        override fun onError(error: String) {
            notify { it.onError(this@AdStreamManager, SDKError.buildSdkError(SDKError.SDKErrorCode.PLAYBACK_ERROR)) }
        }
        override fun onLoading(cuePointIndex: Int?) {}
        override fun onLoadingFinished(cuePointIndex: Int?) {}
        // When an extended ad ends, modules get AllAdsCompleted but listeners get no adBreakEnded.
        // Otherwise the stream itself has finished.
        override fun onEnded() {
            val manager = currentAdBaseManager as? AdBaseManagerForModules
            if (isPlayingExtendedAd && manager != null) {
                ModuleManager.post(ModuleEvent(AdEvent.Type.State.AllAdsCompleted, null, manager))
            } else {
                latestUri?.let { uri -> notify { it.didFinishPlayingUrl(this@AdStreamManager, uri) } }
            }
        }
        override fun onSeekToTrackEnd(currentTrackIndex: Int) {}
        override fun onBuffering() {}
        override fun onBufferingFinished() {}
        override fun onPlay() {
            if (awaitingFirstChunk) {
                awaitingFirstChunk = false
                onFirstChunkPlay()
            }
        }
        override fun onPause() {
            latestUri?.let { uri -> notify { it.didPausePlayingUrl(this@AdStreamManager, uri) } }
        }
        override fun onResume() {
            latestUri?.let { uri -> notify { it.didResumePlayingUrl(this@AdStreamManager, uri) } }
        }
        override fun onMetadata(metadataList: List<AdPlayer.MetadataItem>) {
            // Stream metadata is dropped during an added ad, so neither the listeners nor the
            // subclass hook see it.
            if (isPlayingExtendedAd) return
            metadataList.forEach { item -> notify { it.onMetadataChanged(this@AdStreamManager, item) } }
            // Player time is scaled by 1000, so 12.5 becomes 12500.
            onMetadataFromPlayer(metadataList, (player.currentTime * 1000).toLong())
        }
    }

    /** Hands the companion of the ad break to the companion views, and takes it back at its end. */
    private val companionForwarder = object : Listener {
        override fun adBreakStarted(adStreamManager: AdStreamManager, adBaseManager: AdBaseManager) {}
        override fun adBreakEnded(adStreamManager: AdStreamManager, adBaseManager: AdBaseManager) = AdCompanionModel.show(null)
        override fun didFinishPlayingUrl(adStreamManager: AdStreamManager, url: Uri) {}
        override fun didPausePlayingUrl(adStreamManager: AdStreamManager, url: Uri) {}
        override fun didResumePlayingUrl(adStreamManager: AdStreamManager, url: Uri) {}
        override fun willStartPlayingUrl(adStreamManager: AdStreamManager, url: Uri) {}
        override fun onDvrMetadataReceived(adStreamManager: AdStreamManager, dvrBufferInfo: DvrBufferInfo?) {}
        override fun onError(adStreamManager: AdStreamManager, error: Error) {}
        override fun onMetadataChanged(adStreamManager: AdStreamManager, metadata: AdPlayer.MetadataItem) {}
        override fun onCompanionReceived(adStreamManager: AdStreamManager, adId: String?, ad: Ad?, vastUri: Uri, clickthroughUrl: String?) =
            AdCompanionModel.show(ad?.selectedCompanionVast)
    }

    /**
     * The forwarder is held only weakly in the list, but this field keeps it alive as long as the
     * manager.
     */
    init {
        player.addListener(playerListener)
        addListener(companionForwarder)
    }

    fun addListener(listener: Listener) {
        // Duplicates are detected by equality; dead references are not pruned here.
        if (listenerList.none { it.get() == listener }) listenerList.add(WeakReference(listener))
    }

    fun removeListener(listener: Listener) {
        // Also drops every entry whose listener has been collected.
        listenerList.removeAll { it.get() == null || it.get() == listener }
    }

    open fun play(url: String) {
        // A plain play never ends a break; playUri(uri, true) does.
        playUri(Uri.parse(url), false)
    }

    fun pause() {
        player.pause()
    }

    /**
     * Hook for subclasses, called on the first onPlay after each playUri.
     */
    open fun onFirstChunkPlay() {}

    /**
     * Hook for subclasses; it receives each metadata batch outside added ads, with the player time
     * scaled by 1000.
     */
    open fun onMetadataFromPlayer(metadataList: List<AdPlayer.MetadataItem>, timeStamp: Long) {}

    /**
     * Plays the stream uri; afterAd ends the current ad break first.
     */
    fun playUri(uri: Uri, afterAd: Boolean) {
        // Ending the break first makes adBreakEnded arrive before willStartPlayingUrl.
        if (afterAd) adBreakFinished()
        // Back on the stream, so onEnded and metadata are handled as stream events again.
        isPlayingExtendedAd = false
        latestUri = uri
        notify { it.willStartPlayingUrl(this, uri) }
        // Set before load and play, so an onPlay the player sends during them still counts as the
        // first chunk.
        awaitingFirstChunk = true
        player.load(uri.toString())
        player.play()
    }

    fun stop() {
        // Cleared so that an onPlay after the reset does not fire onFirstChunkPlay.
        awaitingFirstChunk = false
        player.reset()
    }

    /**
     * Plays an ad added to the break once the break's ad is over: its media file in place of the
     * stream or, for an ad without one (an extended ad), the stream held silent while the modules
     * run its interaction. False when the ad has neither.
     */
    fun playMediaFile(ad: AdDataForModules): Boolean {
        // Accepted when the ad is an Ad with a media file, or any ad with ad parameters; a wrapper
        // Ad with neither is refused. A second call before the timer fires replaces the first.
        if ((ad as? Ad)?.mediaFileUrl == null && ad.adParametersString == null) return false
        // Only queued here; it plays when the break timer fires.
        addedAd = ad
        return true
    }

    private fun playAddedAd(ad: AdDataForModules) {
        // Dequeued before playing, so it is played once.
        addedAd = null
        stop()
        // Set after stop, which does not touch it, and before the ad's load.
        isPlayingExtendedAd = true
        (ad as? Ad)?.mediaFileUrl?.let { player.load(it); player.play() }
        (currentAdBaseManager as? AdBaseManagerForModules)?.let { manager ->
            ModuleManager.post(ModuleEvent(AdEvent.Type.State.Initialized, ad, manager))
            // Modules get the same Initialized then DidStartPlaying pair as for a VAST ad; without
            // a manager for modules nothing is posted.
            ModuleManager.post(ModuleEvent(AdEvent.Type.State.DidStartPlaying, ad, manager))
        }
    }

    /**
     * Starts an ad break of the given duration (seconds). Its ad, when interactiveUrl names a VAST,
     * is handed to the modules.
     */
    fun adBreakDetected(interactiveUrl: String?, adId: String?, duration: Double, timeStamp: Long) {
        // Any open break is ended first, so breaks never overlap and a stale timer is cancelled.
        adBreakFinished()
        // A listener id in the stream uri becomes the ifa: an id abc gives MacroContext(false,
        // "abc"), and no id gives MacroContext(true, null).
        val listenerId = latestUri?.getQueryParameter(StreamUrl.QueryParameter.LISTENER_ID.rawValue)
        val manager = StreamAdBaseManager(player, MacroContext(listenerId == null, listenerId))
        currentAdBaseManager = manager
        notify { it.adBreakStarted(this, manager) }
        ModuleManager.post(manager)
        // Duration is in seconds: 30.0 schedules the end 30000 ms later, and any part below a
        // millisecond is dropped.
        handler.postDelayed(breakEnd, (duration * 1000).toLong())
        interactiveUrl?.let { url ->
            URLDataTask(url, timeout = 5_000).execute { _, result ->
                val body = ((result as? ResultIO.Success<*>)?.success as? Pair<*, *>)?.first as? String
                // A parse error yields no ads instead of failing the break.
                val ads = body?.let { try { AdParser().parseString(it) } catch (e: Exception) { null } }
                // The answer may arrive after this break ended or another began; it is ignored
                // then, so its ads never land on another break's manager.
                if (currentAdBaseManager != manager) return@execute
                // Ads go straight into the list, not through addAd, so no AdAdded is posted; each
                // gets Initialized then DidStartPlaying.
                ads?.forEach { ad ->
                    manager.ads.add(ad)
                    ModuleManager.post(ModuleEvent(AdEvent.Type.State.Initialized, ad, manager))
                    ModuleManager.post(ModuleEvent(AdEvent.Type.State.DidStartPlaying, ad, manager))
                }
            }
        }
    }

    fun adBreakFinished() {
        // With no open break, this only cancels the timer.
        handler.removeCallbacks(breakEnd)
        // Only a StreamAdBaseManager is ended; adBreakDetected only ever stores one.
        val manager = currentAdBaseManager as? StreamAdBaseManager ?: return
        // Cleared before notifying, so a late VAST answer for this break is ignored and a nested
        // call ends nothing twice.
        currentAdBaseManager = null
        isPlayingExtendedAd = false
        addedAd = null
        notify { it.adBreakEnded(this, manager) }
        ModuleManager.post(ModuleEvent(AdEvent.Type.State.AllAdsCompleted, null, manager))
    }

    private fun notify(action: (Listener) -> Unit) {
        // Iterates a copy, so a listener may add or remove listeners while being notified;
        // collected listeners are skipped.
        listenerList.toList().forEach { ref -> ref.get()?.let(action) }
    }

    /**
     * The manager of one break. adBreakDetected adds VAST ads to the list directly, while addAd
     * also posts AdAdded to modules.
     */
    private class StreamAdBaseManager(
        override val adPlayer: AdPlayer?,
        override val macroContext: MacroContext?
    ) : AdBaseManagerForModules {
        override val ads = mutableListOf<AdData>()
        /**
         * Each break gets a fresh lifecycle with no custom data.
         */
        override val analyticsLifecycle = com.obleno.common.analytics.AnalyticsLifecycle(null)

        override fun addAd(ad: AdDataForModules) {
            ads.add(ad)
            ModuleManager.post(ModuleEvent(AdEvent.Type.Other.AdAdded, ad, this))
        }
    }
}
