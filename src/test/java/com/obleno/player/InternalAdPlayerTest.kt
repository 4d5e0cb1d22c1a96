/*
 * Checks that InternalAdPlayer keeps its playlist entries and its media sources apart after load
 * errors. Three assets are enqueued and the second fails. The last is then dequeued, which must
 * remove its own entry even though an earlier source is gone. Finally the first fails, and the
 * player should have counted two removed sources.
 */
package com.obleno.player

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.upstream.DataSpec
import com.obleno.common.CommonContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer
import stubserver.StubServerRunner
import java.io.IOException

@RunWith(StubServerRunner::class)
class InternalAdPlayerTest {

    /** A load error as the player reports it for the window at [windowIndex]. */
    private fun InternalAdPlayer.loadFails(windowIndex: Int, url: String) = onLoadError(
        AnalyticsListener.EventTime(0, Timeline.EMPTY, windowIndex, null, 0, Timeline.EMPTY, windowIndex, null, 0, 0),
        LoadEventInfo(0, DataSpec(Uri.parse(url)), 0), MediaLoadData(C.DATA_TYPE_MEDIA), IOException("not found"), false
    )

    @Test
    fun theLastEntryIsDequeuedWithItsOwnSourceAfterAnEarlierOneFailedToLoad() {
        CommonContext.setMainContext(RuntimeEnvironment.getApplication())
        // Asset caching is turned off for this player.
        val player = InternalAdPlayer().apply { cacheAssetsHint = false }
        val urls = listOf("a", "b", "c").map { "${StubServer.BASE}/adserver/assets/$it.mp3" }
        urls.forEachIndexed { index, url -> player.enqueue(url, index) }
        // The second asset fails: its source goes, its playlist entry stays.
        player.loadFails(1, urls[1])
        // After b's source was removed, the test expects dequeue(2) to remove c's entry, leaving a
        // and b in the playlist.
        player.dequeue(2)
        assertEquals(urls.take(2), player.playlist.map { it.urlString })
        // The first asset's source is still the first window.
        player.loadFails(0, urls[0])
        assertEquals(2, player.removedMediaSourcesCount)
        player.cleanup()
    }
}
