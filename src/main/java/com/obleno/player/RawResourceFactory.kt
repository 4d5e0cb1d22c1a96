package com.obleno.player

import com.obleno.common.CommonContext
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.RawResourceDataSource

/**
 * Internal factory for ExoPlayer DataSource to play raw resources (e.g. `rawresource://audio`).
 *
 * Usage: `ProgressiveMediaSource.Factory(RawResourceFactory).createMediaSource(source)`
 *
 * @return An ExoPlayer DataSource ([RawResourceDataSource]).
 */
internal object RawResourceFactory : DataSource.Factory {
    /**
     * Returns a new data source on each call, using the context held by `CommonContext` to open
     * raw resources.
     */
    override fun createDataSource(): DataSource {
        return RawResourceDataSource(CommonContext.context)
    }
}
