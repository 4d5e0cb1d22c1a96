/*
 * Gives the SDK an AdPlayer that plays no media. RecordingAdPlayer keeps, in order, the URLs it is
 * asked to load. It tracks play and pause in a flag and relays them to its listeners. It also lets
 * a test push metadata to those listeners as if it came from the stream. Its other members return
 * fixed values.
 */
package com.obleno.testing

import android.view.Surface
import com.obleno.common.AdPlayer
import com.obleno.common.macro.PlayerCapabilities
import com.obleno.common.macro.PlayerState
import com.obleno.common.video.AdVideoState

/** An AdPlayer that records what it is asked to play and lets a test send it metadata. */
class RecordingAdPlayer : AdPlayer {
    /**
     * Tests read the stream URLs, and the reload after a skip, from the end of this list.
     */
    val loaded = mutableListOf<String>()
    var playing = false
    private val listeners = mutableListOf<AdPlayer.Listener>()

    /**
     * The listeners are copied before the loop, so a listener that adds or removes listeners
     * during its callback does not break the iteration; the same holds for play and pause.
     */
    fun emitMetadata(vararg items: AdPlayer.MetadataItem) = listeners.toList().forEach { it.onMetadata(items.toList()) }

    override val name = "recording"
    override val version = "1"
    override fun addListener(listener: AdPlayer.Listener) { listeners += listener }
    override fun removeListener(listener: AdPlayer.Listener) { listeners -= listener }
    override var enqueueEnabledHint = false
    override var cacheAssetsHint = false
    /**
     * Only the playing flag decides the status: PLAYING when it is set, PAUSED otherwise,
     * including after reset.
     */
    override fun status() = if (playing) AdPlayer.Status.PLAYING else AdPlayer.Status.PAUSED
    /**
     * Only records the URL: it does not start playback or notify listeners.
     */
    override fun load(creativeUrlString: String) { loaded += creativeUrlString }
    override fun seekToTrackEnd() {}
    override fun pause() { playing = false; listeners.toList().forEach { it.onPause() } }
    override fun play() { playing = true; listeners.toList().forEach { it.onPlay() } }
    /**
     * Clears the flag without notifying listeners, unlike pause.
     */
    override fun reset() { playing = false }
    override var volume = 1f
    var surface: Surface? = null
    var state: AdVideoState? = null
    override fun setVideoSurface(surface: Surface) { this.surface = surface }
    /**
     * Only the surface currently held is cleared; passing any other surface leaves it in place.
     */
    override fun clearVideoSurface(surface: Surface) { if (this.surface == surface) this.surface = null }
    override fun setVideoState(videoState: AdVideoState?) { state = videoState }
    override val currentTime = 0.0
    override val duration: Double? = null
    override val isBufferingWhilePaused = false
    override val playerState = emptyList<PlayerState>()
    override val playerCapabilities = emptyList<PlayerCapabilities>()
}

