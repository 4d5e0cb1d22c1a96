/*
 * Defines the contract that an ad playback engine implements. Callers load or enqueue creatives by
 * URL and drive playback with play, pause, seek and reset. The player reports progress to
 * registered Listener objects. Queueing, video surfaces, video state and several listener
 * callbacks have empty default bodies, so an implementation can leave them out.
 */
package com.obleno.common

import android.view.Surface
import com.obleno.common.macro.PlayerCapabilities
import com.obleno.common.macro.PlayerState
import com.obleno.common.video.AdVideoState

interface AdPlayer {

    /**
     * Implementers may skip the callbacks that have default bodies, but they must implement the
     * rest.
     */
    interface Listener {
        fun onError(error: String)
        fun onLoading(cuePointIndex: Int?)
        fun onLoadingFinished(cuePointIndex: Int?)
        fun onEnded()
        fun onSeekToTrackEnd(currentTrackIndex: Int)
        fun onBuffering()
        fun onBufferingFinished()
        fun onPlay()
        fun onPause()
        fun onResume()
        fun onVolumeChanged(volume: Float) {}
        fun onTrackChanged(newTrackIndex: Int) {}
        fun onVideoSizeChanged(player: AdPlayer, width: Int, height: Int) {}
        fun onMetadata(metadataList: List<MetadataItem>) {}
    }

    data class MetadataItem(
        val key: String,
        val value: String
    )

    enum class Status {
        INITIALIZED, FAILED, BUFFERING, BUFFERING_FINISHED, PLAYING, PAUSED, FINISHED, UNKNOWN
    }

    val name: String
    val version: String
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    var enqueueEnabledHint: Boolean
    var cacheAssetsHint: Boolean
    fun status(): Status
    fun enqueue(creativeUrlString: String, trackIndex: Int) {}
    fun dequeue(cuePointIndex: Int) {}
    fun load(creativeUrlString: String)
    fun seekToTrackEnd()
    fun pause()
    fun play()
    fun reset()

    var volume: Float

    fun setVideoSurface(surface: Surface) {}
    fun clearVideoSurface(surface: Surface) {}
    fun setVideoState(videoState: AdVideoState?) {}

    val currentTime: Double
    /**
     * This is nullable, so callers must handle a player that reports no duration.
     */
    val duration: Double?
    val isBufferingWhilePaused: Boolean

    val playerState: List<PlayerState>
    val playerCapabilities: List<PlayerCapabilities>


}
