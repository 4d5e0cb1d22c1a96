/*
 * Process-wide holder for an application Context, an analytics collector and the foreground flags
 * that modules share. Only the application context of whatever is passed in is stored, never the
 * Activity or Service itself, and the static-field-leak lint warning is suppressed on that basis.
 */
package com.obleno.common

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.Keep
import com.obleno.common.analytics.AnalyticsCollectorForModules

@Keep @SuppressLint("StaticFieldLeak")
object CommonContext {
    private var mainContext: Context? = null
    private var secondaryContext: Context? = null

    /**
     * Prefers the main context and falls back to the secondary one. It throws if neither has been
     * set to a non-null context.
     */
    val context: Context get() = mainContext ?: secondaryContext ?: throw IllegalArgumentException("Context required! Have you initialized the SDK in this process?")

    val nullableContext: Context? get() = mainContext ?: secondaryContext

    fun setMainContext(context: Context?) {
        mainContext = context?.applicationContext
    }

    fun setSecondaryContext(context: Context?) {
        secondaryContext = context?.applicationContext
    }

    var analytics: AnalyticsCollectorForModules? = null

    /**
     * True if either playback or the UI has been flagged as foreground.
     */
    fun isInForeground() = playbackIsInForeground || uiIsInForeground

    private var uiIsInForeground = false

    private var playbackIsInForeground = false

    fun setUiIsInForeground(state: Boolean) {
        uiIsInForeground = state
    }

    fun setPlaybackIsInForeground(state: Boolean) {
        playbackIsInForeground = state
    }
}
