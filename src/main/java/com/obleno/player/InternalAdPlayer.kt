/*
 * Plays ad creatives through one ExoPlayer, either a single asset via load() or a queue via
 * enqueue()/dequeue() when enqueueEnabledHint is set. A playlist of Asset records runs alongside
 * the ConcatenatingMediaSource. ExoPlayer callbacks (state changes, load events, discontinuities,
 * metadata, volume, video size) update those records, status and playingIndex, then are relayed to
 * weakly held AdPlayer.Listener instances. Sources dropped after load errors keep their playlist
 * entries, so removedMediaSourcesCount shifts window indices to playlist indices.
 * prepareInProgress hides the buffering events that prepare or a seek would fire, and cleanup()
 * releases the player.
 */
package com.obleno.player

import android.net.Uri
import android.view.Surface

import androidx.annotation.VisibleForTesting

import com.obleno.common.AdPlayer
import com.obleno.common.CommonContext
import com.obleno.common.Utils
import com.obleno.common.macro.PlayerCapabilities
import com.obleno.common.macro.PlayerState
import com.obleno.common.video.AdVideoState
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AudioListener
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.metadata.emsg.EventMessage
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.metadata.id3.ApicFrame
import com.google.android.exoplayer2.metadata.id3.CommentFrame
import com.google.android.exoplayer2.metadata.id3.GeobFrame
import com.google.android.exoplayer2.metadata.id3.Id3Frame
import com.google.android.exoplayer2.metadata.id3.PrivFrame
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame
import com.google.android.exoplayer2.metadata.id3.UrlLinkFrame
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Internal implementation of [AdPlayer] interface based on ExoPlayer.
 */
class InternalAdPlayer : AdPlayer, Player.EventListener, AnalyticsListener, CacheManager.Listener,
    AudioListener, MetadataOutput,
    VideoListener {

    override val name = "InternalAdPlayer"

    override val version = "1.1.0"

    override val playerCapabilities: List<PlayerCapabilities> =
        listOf(PlayerCapabilities.SKIP, PlayerCapabilities.MUTE, PlayerCapabilities.FULLSCREEN)

    /**
     * Read by createMediaSource, enqueue, dequeue, play and onPositionDiscontinuity to decide
     * whether progressive assets go through CacheManager and whether downloads are cancelled.
     */
    override var cacheAssetsHint: Boolean = true

    /**
     * When true, load() does nothing and enqueue() queues assets; when false, enqueue() only
     * caches. It also decides whether loading callbacks carry an asset index or null.
     */
    override var enqueueEnabledHint: Boolean = true

    override val isBufferingWhilePaused: Boolean = true

    /**
     * Listeners are held weakly, so one the caller stops referencing is dropped; every
     * notification uses get()?. to skip cleared references.
     */
    @VisibleForTesting
    internal var listenerList = ConcurrentLinkedQueue<WeakReference<AdPlayer.Listener>>()

    /**
     * Built from CommonContext.context when this object is constructed and released only in
     * cleanup().
     */
    private val player: SimpleExoPlayer = SimpleExoPlayer.Builder(CommonContext.context).build()

    /**
     * Window indices in ExoPlayer callbacks are positions in this concatenation, not in playlist.
     */
    private val mediaSources: ConcatenatingMediaSource = ConcatenatingMediaSource()

    /**
     * One entry per loaded or enqueued url; it can hold more entries than mediaSources after load
     * errors remove sources.
     */
    @VisibleForTesting
    internal val playlist: CopyOnWriteArrayList<Asset> = CopyOnWriteArrayList()

    /**
     * Changed mostly in onPlayerStateChanged; set to FAILED on download or player errors and to
     * FINISHED when seekToTrackEnd runs past the last track.
     */
    private var status = AdPlayer.Status.INITIALIZED

    /**
     * -1 means nothing has been prepared, and BUFFERING events are ignored while it is negative.
     */
    private var playingIndex = -1

    /** Keeps track of how many media sources were removed due to load errors. */
    var removedMediaSourcesCount: Int = 0

    /**
     * Avoid unnecessary state change events triggered in `onPlayerStateChanged()` when prepare() is called.
     * Values:
     * - `true` if prepare was called and a `BUFFERING` event was fired. Reset with the next `READY` state change.
     * - `false` otherwise.
     */
    private var prepareInProgress = false
    /**
     * Only read by playerState, to add FULLSCREEN.
     */
    private var videoState: AdVideoState? = null

    /**
     * Registers this object for all five callback interfaces; cleanup() removes them in reverse
     * order.
     */
    init {
        player.addListener(this)
        player.addMetadataOutput(this)
        player.addAudioListener(this)
        player.addAnalyticsListener(this)
        player.addVideoListener(this)
    }

    /**
     * The url string is set as each source's tag, which dequeue, onLoadError and
     * onPositionDiscontinuity read back to find the asset's url.
     */
    private fun createMediaSource(urlString: String): MediaSource {
        val uri = Uri.parse(urlString)
        // The query is stripped so that content-type inference sees only the path, e.g. a path
        // ending in .m3u8 followed by a query string is still taken as HLS.
        val strippedUri = Uri.parse(urlString).buildUpon().clearQuery().build()

        when {
            // The scheme is matched case-insensitively; raw resources are read through
            // RawResourceFactory and are never cached.
            urlString.startsWith("rawresource://", true) -> {
                return ProgressiveMediaSource.Factory(RawResourceFactory)
                    .setTag(urlString)
                    .createMediaSource(uri)
            }
            else -> {
                // DASH, SmoothStreaming and HLS sources use this factory directly, so only
                // progressive media can pass through the cache.
                val dataSourceFactory = DefaultHttpDataSourceFactory(Utils.defaultUserAgent)
                // Anything not inferred as DASH, SS or HLS (such as a plain video file) falls to
                // the progressive branch.
                return when (Util.inferContentType(strippedUri)) {
                    C.TYPE_DASH -> DashMediaSource.Factory(dataSourceFactory)
                        .setTag(urlString)
                        .createMediaSource(uri)
                    C.TYPE_SS -> SsMediaSource.Factory(dataSourceFactory)
                        .setTag(urlString)
                        .createMediaSource(uri)
                    C.TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory)
                        .setTag(urlString)
                        .createMediaSource(uri)
                    else -> if (cacheAssetsHint) {
                        // With caching on, progressive loads read through CacheManager's data
                        // source factory, wrapped around the HTTP one.
                        ProgressiveMediaSource.Factory(CacheManager.getCacheDataSourceFactory(dataSourceFactory))
                            .setTag(urlString)
                            .createMediaSource(uri)
                    } else {
                        ProgressiveMediaSource.Factory(dataSourceFactory)
                            .setTag(urlString)
                            .createMediaSource(uri)
                    }
                }
            }
        }
    }

    /**
     * Removing while iterating is allowed because ConcurrentLinkedQueue iterators are weakly
     * consistent.
     */
    private fun removeClearedListeners() {
        listenerList.forEach {
            if (it.get() == null) listenerList.remove(it)
        }
    }

    /**
     * Out-of-range indices, including the -1 of playingIndex before any prepare, are ignored.
     */
    private fun markAssetCompleted(index: Int) {
        if (index < 0 || index >= playlist.size) return

        playlist[index].assetState = AssetState.COMPLETED

        // If a LOADING callback was sent correspondingly send a LOADING_FINISHED callback.
        if (playlist[index].lastLoadingCallbackSent == LastLoadingCallbackSent.LOADING) {
            // Pairs with onLoadStarted: LOADING_FINISHED is only sent after LOADING. Since
            // onLoadStarted only fires when the state is NONE, each asset gets at most one
            // LOADING/LOADING_FINISHED pair.
            playlist[index].lastLoadingCallbackSent = LastLoadingCallbackSent.LOADING_FINISHED
            // Listeners get the playlist index only in enqueue mode; in single-load mode they get
            // null.
            val assetIndex = if (enqueueEnabledHint) index else null
            listenerList.forEach { it.get()?.onLoadingFinished(assetIndex) }
        }
    }

    /**
     * Duplicates are found by comparing referents with ==, so adding the same listener twice keeps
     * one entry; the caller must hold a strong reference or the listener is dropped.
     */
    override fun addListener(listener: AdPlayer.Listener) {
        removeClearedListeners()

        listenerList.forEach { if (it.get() == listener) return }
        listenerList.add(WeakReference(listener))
    }

    /**
     * Detaches this object from the player's callbacks and releases the player.
     */
    fun cleanup() {
        // The order is the reverse of registration in init; after release() the player must not
        // receive further calls.
        player.removeVideoListener(this)
        player.removeAnalyticsListener(this)
        player.removeAudioListener(this)
        player.removeMetadataOutput(this)
        player.removeListener(this)
        player.release()
    }

    override fun clearVideoSurface(surface: Surface) {
        player.clearVideoSurface(surface)
    }

    /**
     * Sources removed after a load error keep their playlist entries, so an entry's source sits
     * that many places lower (as window indices do in the load callbacks); an entry within that
     * count has no source left.
     */
    override fun dequeue(index: Int) {
        // Indices outside the playlist are silently ignored.
        if (index < 0 || index >= playlist.size) return
        // Example: with removedMediaSourcesCount 1, playlist index 3 maps to source index 2.
        val sourceIndex = index - removedMediaSourcesCount

        // Removing from the cache needs the source's tag as the url, so it is only done while the
        // entry still has a source; raw resources were never cached.
        if (cacheAssetsHint && sourceIndex >= 0) {
            val urlString = mediaSources.getMediaSource(sourceIndex).tag.toString()
            if (!urlString.startsWith("rawresource://", true)) {
                CacheManager.removeAssetFromCache(urlString)
            }
        }

        playlist.removeAt(index)
        // A negative source index means the entry was one whose source was already removed, so the
        // counter shrinks instead: with count 2, dequeuing index 0 gives -2 and the count becomes
        // 1.
        if (sourceIndex >= 0) mediaSources.removeMediaSource(sourceIndex) else removedMediaSourcesCount--

        // if an asset has been removed which is prior to the playing asset, playing index must be updated.
        if (playingIndex > index) playingIndex--
    }

    /**
     * Caching starts before the enqueue checks, so with enqueueEnabledHint false the url is still
     * prefetched but never queued.
     */
    override fun enqueue(creativeUrlString: String, index: Int) {
        if (cacheAssetsHint && !creativeUrlString.startsWith("rawresource://", true)) {
            CacheManager.addAssetToCache(creativeUrlString, this)
        }
        if (!enqueueEnabledHint) return
        // index may equal playlist.size, which appends.
        if (index < 0 || index > playlist.size) return

        playlist.add(index, Asset(creativeUrlString, AssetState.INITIALIZED))
        val mediaSource = createMediaSource(creativeUrlString)
        mediaSources.addMediaSource(index, mediaSource)

        // If an asset has been enqueued prior to playing asset, playing index must be updated.
        if (playingIndex >= index) playingIndex++

        if (mediaSources.size == 1) {
            // Only the first source triggers prepare; later enqueues extend the already prepared
            // concatenation.
            playingIndex = 0
            // Keeps the BUFFERING and READY events from this prepare from firing onBuffering and
            // onBufferingFinished.
            prepareInProgress = true
            player.prepare(mediaSources)
        }
    }

    /**
     * Milliseconds to seconds, e.g. a position of 2500 gives 2.5.
     */
    override val currentTime: Double
        get() = player.currentPosition.toDouble().div(1000)

    /**
     * In seconds; set at the first READY, refreshed on each track transition and cleared by
     * reset().
     */
    override var duration: Double? = null
        private set

    /**
     * Always holds exactly one of FOREGROUND or BACKGROUND; MUTED only when volume is exactly 0.
     */
    override val playerState: List<PlayerState>
        get() {
            val states = mutableListOf<PlayerState>()

            if (videoState == AdVideoState.FULLSCREEN) states.add(PlayerState.FULLSCREEN)
            if (volume == 0f) states.add(PlayerState.MUTED)

            when (CommonContext.isInForeground()) {
                true -> states.add(PlayerState.FOREGROUND)
                false -> states.add(PlayerState.BACKGROUND)
            }
            return states
        }

    override var volume: Float
        get() = player.volume
        set(value) { player.volume = value }

    /**
     * Only used in single-asset mode. reset() clears playWhenReady, so the autoplay setting is
     * saved first and restored to survive the reset.
     */
    override fun load(creativeUrlString: String) {
        if (enqueueEnabledHint) return

        val savedShouldAutoPlay = player.playWhenReady
        reset()
        player.playWhenReady = savedShouldAutoPlay

        playlist.add(Asset(creativeUrlString, AssetState.INITIALIZED))
        val mediaSource = createMediaSource(creativeUrlString)
        mediaSources.addMediaSource(mediaSource)
        playingIndex = 0
        prepareInProgress = true
        player.prepare(mediaSources)
    }

    /**
     * Completion needs no action, since completion is tracked through ExoPlayer load events.
     */
    override fun onDownloadCompleted(assetUri: String) {
    }

    /**
     * A failed prefetch fails the whole player; the message falls back to the asset url when the
     * error has no localized message.
     */
    override fun onDownloadFailed(assetUri: String, error: Error) {
        status = AdPlayer.Status.FAILED
        listenerList.forEach { it.get()?.onError(error.localizedMessage ?: "Download Failed for $assetUri") }
    }

    override fun onDownloadStarted(assetUri: String) {
    }

    /**
     * Marks the entry at the window index as CANCELED; out-of-range indices are ignored.
     */
    override fun onLoadCanceled(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData
    ) {
        val index = eventTime.windowIndex
        if (index < 0 || index >= playlist.size) return

        playlist[index].assetState = AssetState.CANCELED
    }

    /**
     * Example: window index 1 with two removed sources marks playlist entry 3; markAssetCompleted
     * bounds-checks the shifted index.
     */
    override fun onLoadCompleted(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData
    ) {
        // We must consider the media sources that have already been removed from the player
        markAssetCompleted(eventTime.windowIndex + removedMediaSourcesCount)
    }

    override fun onLoadError(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean
    ) {
        val index = eventTime.windowIndex
        // The shifted index is checked, so errors for windows beyond the playlist are dropped
        // without notifying listeners.
        if (index < 0 || index + removedMediaSourcesCount >= playlist.size) return
        playlist[index + removedMediaSourcesCount].assetState = AssetState.FAILED

        // If the asset has a valid index, get its media source and url. If the url matches LoadEventInfo's uri
        // remove this media source from mediaSources (ExoPlayer). This asset will not be played anymore.
        if (index >= 0 && index < mediaSources.size) {
            // The source is only removed when its tag equals the failing uri. A failing sub-load
            // whose uri differs from the source url leaves the source in place.
            val mediaSource = mediaSources.getMediaSource(index)
            val tag = mediaSource.tag
            if (tag == loadEventInfo.uri?.toString()) {
                mediaSources.removeMediaSource(index)
                // If we enqueue prefetch assets, we must keep track of the amount of removed media sources (used to
                // determine the correct asset index in the playlist).
                if (enqueueEnabledHint) removedMediaSourcesCount++
            }
        }

        // Every load error that passes the bounds check is reported, whether or not its source was
        // removed.
        listenerList.forEach {
            it.get()?.onError(
                "ExoPlayer failed to load media: ${loadEventInfo.uri?.toString()}" +
                    " with ${error.message}"
            )
        }
    }

    override fun onLoadStarted(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData
    ) {
        // Window indices are shifted by removedMediaSourcesCount to address the playlist.
        val index = eventTime.windowIndex
        if (index < 0 || index >= playlist.size) return

        playlist[index + removedMediaSourcesCount].assetState = AssetState.LOADING

        // Send a LOADING callback only once for every asset until the asset's LOADING_FINISHED callback was sent.
        if (playlist[index + removedMediaSourcesCount].lastLoadingCallbackSent == LastLoadingCallbackSent.NONE) {
            // LOADING is sent only while the state is NONE, so repeated loads of one asset send it
            // once.
            playlist[index + removedMediaSourcesCount].lastLoadingCallbackSent = LastLoadingCallbackSent.LOADING
            // Same indexing rule as markAssetCompleted: an index in enqueue mode, null otherwise.
            val assetIndex = if (enqueueEnabledHint) index + removedMediaSourcesCount else null
            listenerList.forEach { it.get()?.onLoading(assetIndex) }
        }
    }

    /**
     * Each supported entry becomes key/value items. ApicFrame, CommentFrame and
     * TextInformationFrame are checked before the generic Id3Frame branch, because when takes the
     * first matching branch.
     */
    override fun onMetadata(metadata: Metadata) {
        val metadataItems = mutableListOf<AdPlayer.MetadataItem>()

        for (i in 0 until metadata.length()) {
            val entry = metadata.get(i)
            when (entry) {
                is IcyInfo -> {
                    // Title and url are only added when present.
                    entry.title?.let { metadataItems.add(AdPlayer.MetadataItem("title", it ?: "")) }
                    entry.url?.let { metadataItems.add(AdPlayer.MetadataItem("url", it ?: "")) }
                }
                is TextInformationFrame -> {
                    if (entry.value.isNullOrEmpty().not()) {
                        metadataItems.add(AdPlayer.MetadataItem("value", entry.value))
                    }
                    if (entry.description.isNullOrEmpty().not()) {
                        metadataItems.add(AdPlayer.MetadataItem("description", entry.description.toString()))
                    }
                }
                is UrlLinkFrame -> {}
                is PrivFrame -> {}
                is GeobFrame -> {}
                is ApicFrame -> {
                    if (entry.description.isNullOrEmpty().not()) {
                        metadataItems.add(AdPlayer.MetadataItem("description", entry.description.toString()))
                    }
                    if (entry.mimeType.isNullOrEmpty().not()) {
                        metadataItems.add(AdPlayer.MetadataItem("mimeType", entry.mimeType.toString()))
                    }
                }
                is CommentFrame -> {
                    if (entry.text.isNullOrEmpty().not()) {
                        metadataItems.add(AdPlayer.MetadataItem("text", entry.text))
                    }
                }
                is Id3Frame -> {
                }
                is EventMessage -> {
                }
            }
        }
        // Listeners are called even when no item was collected, with an empty list.
        listenerList.forEach { it.get()?.onMetadata(metadataItems) }
    }

    /**
     * Any playback error fails the player; the listener message carries the full stack trace.
     */
    override fun onPlayerError(error: ExoPlaybackException) {
        super<Player.EventListener>.onPlayerError(error)
        status = AdPlayer.Status.FAILED
        listenerList.forEach {
            it.get()?.onError("Something went wrong with obleno ad player: ${Utils.printStackTraceInString(error)}")
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            // Going idle resets status without any callback.
            Player.STATE_IDLE -> status = AdPlayer.Status.INITIALIZED
            Player.STATE_BUFFERING -> {
                // Buffering before the first prepare is ignored; during prepare or seekToTrackEnd
                // the status still moves but onBuffering is not sent.
                if (playingIndex >= 0) {
                    status = AdPlayer.Status.BUFFERING
                    if (!prepareInProgress) listenerList.forEach { it.get()?.onBuffering() }
                }
            }
            Player.STATE_READY -> {
                // Captured once; later tracks refresh it in onPositionDiscontinuity.
                if (duration == null) {
                    duration = player.duration.toDouble().div(1000)
                }
                // The first READY after prepare clears prepareInProgress silently; later ones
                // after real buffering send onBufferingFinished.
                if (status == AdPlayer.Status.BUFFERING) {
                    status = AdPlayer.Status.BUFFERING_FINISHED
                    if (prepareInProgress) {
                        prepareInProgress = false
                    } else {
                        listenerList.forEach { it.get()?.onBufferingFinished() }
                    }
                }
                // Trace after prepare with playWhenReady true: BUFFERING sets BUFFERING silently;
                // READY moves to BUFFERING_FINISHED, then to PLAYING with onPlay. A later READY
                // after pause() reports onResume instead.
                if (playWhenReady) {
                    if (status != AdPlayer.Status.PLAYING) {
                        val previousState = status
                        status = AdPlayer.Status.PLAYING
                        if (previousState == AdPlayer.Status.PAUSED) {
                            listenerList.forEach { it.get()?.onResume() }
                        } else {
                            // Reaching playback counts as the asset being fully loaded, closing
                            // any pending LOADING callback.
                            markAssetCompleted(playingIndex)
                            listenerList.forEach { it.get()?.onPlay() }
                        }
                    }
                } else if (!playWhenReady && status == AdPlayer.Status.PLAYING) {
                    // Pause is only reported when coming from PLAYING.
                    status = AdPlayer.Status.PAUSED
                    listenerList.forEach { it.get()?.onPause() }
                }
            }
            Player.STATE_ENDED -> {
                // Clearing playWhenReady causes a second ENDED callback with playWhenReady false,
                // which is where onEnded is sent.
                if (playWhenReady) {
                    player.playWhenReady = false
                } else {
                    // The FINISHED guard keeps onEnded from firing twice.
                    if (status != AdPlayer.Status.FINISHED) {
                        status = AdPlayer.Status.FINISHED
                        listenerList.forEach { it.get()?.onEnded() }
                    }
                }
            }
        }
    }

    override fun onPositionDiscontinuity(reason: Int) {
        val playerChanged = when (reason) {
            // Automatic advance to the next window: playingIndex moves on and listeners get the
            // new index.
            Player.DISCONTINUITY_REASON_AUTO_TRANSITION -> {
                playingIndex++
                duration = player.duration.toDouble().div(1000)
                listenerList.forEach { it.get()?.onTrackChanged(playingIndex) }
                true
            }
            Player.DISCONTINUITY_REASON_SEEK -> {
                // Listeners get the index being left, before it is advanced, matching the seek to
                // the next window in seekToTrackEnd.
                listenerList.forEach { it.get()?.onSeekToTrackEnd(playingIndex) }
                playingIndex++
                duration = player.duration.toDouble().div(1000)
                true
            }
            else -> false
        }
        if (playerChanged) {
            if (cacheAssetsHint) {
                // After either transition the previous asset's download is cancelled, looked up by
                // its source tag and bounds-checked against mediaSources.
                if (playingIndex - 1 >= 0 && playingIndex - 1 < mediaSources.size) {
                    CacheManager.cancelDownload(
                        mediaSources.getMediaSource(playingIndex - 1).tag.toString()
                    )
                }
            }
        }
    }

    override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
        // Listeners receive this player along with the new size.
        listenerList.forEach { it.get()?.onVideoSizeChanged(this, width, height) }
    }

    override fun onVolumeChanged(volume: Float) {
        super<AudioListener>.onVolumeChanged(volume)
        listenerList.forEach { it.get()?.onVolumeChanged(volume) }
    }

    override fun pause() {
        // The resulting PAUSED status and onPause come from onPlayerStateChanged once the player
        // reports the change.
        player.playWhenReady = false
    }

    override fun play() {
        // All prefetch downloads are cancelled before playback starts.
        if (cacheAssetsHint) CacheManager.cancelAllDownloads()
        player.playWhenReady = true
    }

    /**
     * Removes only the first matching reference after pruning cleared ones.
     */
    override fun removeListener(listener: AdPlayer.Listener) {
        removeClearedListeners()

        listenerList.forEach {
            if (it.get() == listener) {
                listenerList.remove(it)
                return
            }
        }
    }

    override fun reset() {
        // stop(true) also resets the player's position and timeline before the local state is
        // cleared; registered listeners are kept.
        player.stop(true)
        player.playWhenReady = false
        status = AdPlayer.Status.INITIALIZED
        duration = null
        mediaSources.clear()
        playlist.clear()
        playingIndex = -1
        prepareInProgress = false
    }

    override fun seekToTrackEnd() {
        try {
            // Set first so the buffering caused by the seek is not reported.
            prepareInProgress = true
            // Seeks to the start of the next window.
            player.seekTo(playingIndex + 1, 0)
        } catch (e: Exception) {
            // The seek throws when there is no next window, which is treated as the end: FINISHED
            // is set once and onSeekToTrackEnd reports the current index.
            prepareInProgress = false
            if (status != AdPlayer.Status.FINISHED) {
                status = AdPlayer.Status.FINISHED
                listenerList.forEach { it.get()?.onSeekToTrackEnd(playingIndex) }
            }
        }
    }

    override fun setVideoState(videoState: AdVideoState?) {
        this.videoState = videoState
    }

    override fun setVideoSurface(surface: Surface) {
        player.setVideoSurface(surface)
    }

    override fun status(): AdPlayer.Status {
        return status
    }

    override fun toString(): String {
        return "$name (name = $name, version = $version)"
    }

    /**
     * Data class to hold a player asset state.
     */
    @VisibleForTesting
    internal data class Asset(
        var urlString: String,
        var assetState: AssetState = AssetState.INITIALIZED,
        var lastLoadingCallbackSent: LastLoadingCallbackSent = LastLoadingCallbackSent.NONE
    )

    /**
     * Internal enum to define all different player asset states.
     */
    @VisibleForTesting
    internal enum class AssetState {
        /**
         * INITIALIZED on add, LOADING in onLoadStarted, COMPLETED in markAssetCompleted, FAILED in
         * onLoadError, CANCELED in onLoadCanceled.
         */
        INITIALIZED, LOADING, COMPLETED, FAILED, CANCELED
    }

    /**
     * Internal enum to define which assetState was sent to callback [AdPlayer.Listener.onLoading] or
     * [AdPlayer.Listener.onLoadingFinished]
     */
    @VisibleForTesting
    internal enum class LastLoadingCallbackSent {
        /**
         * Moves only forward, NONE to LOADING to LOADING_FINISHED, so each callback is sent at
         * most once per asset.
         */
        NONE, LOADING, LOADING_FINISHED
    }
}
