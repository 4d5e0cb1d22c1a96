/*
 * Declares the operations a per-view video model accepts and the events it reports through one
 * optional listener. Every callback carries the view id as vid, so one listener can serve many
 * models at once, as the service does.
 */
package com.ad.core.video.internal

import android.view.MotionEvent
import android.view.Surface
import com.ad.core.video.AdVideoPlayState
import com.obleno.common.video.AdVideoState

internal interface AdVideoModelInterface {
    fun initializeModel()
    fun cleanupModel()
    fun setSurface(surface: Surface)
    fun clearSurface()
    fun setAdVideoState(state: AdVideoState)
    fun fireClickTrackingUrls()
    fun notifyMotionEventUp(event: MotionEvent)
    /**
     * Passing null detaches the listener; the service does this before cleanup, so no later event
     * is forwarded.
     */
    fun setListener(l: Listener?)

    interface Listener {
        fun onInitializationFinished(vid: Int)
        fun onCleanupFinished(vid: Int)
        fun onVideoPlayStateChanged(vid: Int, playState: AdVideoPlayState)
        fun onVideoSizeChanged(vid: Int, width: Int, height: Int)
        fun onVideoStarted(vid: Int)
        fun onVideoEnded(vid: Int)
        fun onVideoBufferingStart(vid: Int)
        fun onVideoBufferingEnd(vid: Int)
        fun onVideoClickThroughChanged(vid: Int, videoClickThrough: String?)
        fun onAppStateChanged(vid: Int, isInForeground: Boolean)
    }
}
