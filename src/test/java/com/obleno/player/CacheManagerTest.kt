/*
 * Checks that CacheManager downloads an asset from the stub server and reports it to its listener.
 * The listener records each callback as a string. The test marks the active network as validated,
 * asks for the asset, and runs the main looper until a completed or failed report arrives. It then
 * expects exactly started then completed, and a single request for the asset.
 */
package com.obleno.player

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.obleno.common.CommonContext
import fr.synonia.nrj.runMainLooperUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubserver.StubServer
import stubserver.StubServerRunner

@RunWith(StubServerRunner::class)
class CacheManagerTest {
    /**
     * Holds callbacks in arrival order. The wait ends on "completed" or "failed" alike, so a
     * failure shows up in the assertion rather than as a timeout.
     */
    private val reported = mutableListOf<String>()
    private val listener = object : CacheManager.Listener {
        override fun onDownloadCompleted(assetUri: String) { reported += "completed $assetUri" }
        override fun onDownloadStarted(assetUri: String) { reported += "started $assetUri" }
        override fun onDownloadFailed(assetUri: String, error: Error) { reported += "failed $assetUri" }
    }

    @Test
    fun anAssetIsDownloadedIntoTheCacheAndReported() {
        val app = RuntimeEnvironment.getApplication()
        CommonContext.setMainContext(app)
        // The device is online with validated internet, which the download manager requires.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val asset = "${StubServer.BASE}/adserver/assets/creative-20000.bin"
        // The asset path asks the stub server for a creative, which the download manager fetches.
        CacheManager.addAssetToCache(asset, listener)
        runMainLooperUntil { reported.any { it.startsWith("completed") || it.startsWith("failed") } }
        assertEquals(listOf("started $asset", "completed $asset"), reported)
        // One request for the path shows the asset was fetched only once.
        assertEquals(1, StubServer.requests.count { it.path == "/adserver/assets/creative-20000.bin" })
    }
}
