/*
 * Drives the streaming ad manager through a recording player and the stub server. It checks the
 * URL handed to the player, the listener callbacks raised, and how ad breaks announced in stream
 * metadata behave. Each test builds a fresh manager and registers one listener that turns
 * callbacks into strings in events or collects companion ads. playStream starts the stream and
 * waits until the player has loaded a URL. Tests change afrConfig or GDPR consent on the shared
 * core manager, so tearDown cleans the manager up and restores both before the next test.
 */
package com.obleno.core.streaming

import android.net.Uri
import android.os.Looper
import com.ad.core.AdSDK
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adFetcher.model.Ad
import com.ad.core.module.AdBaseManagerForModules
import com.ad.core.module.ModuleEvent
import com.ad.core.module.ModuleManager
import com.ad.core.streaming.AdManagerStreamingSettings
import com.ad.core.streaming.AdStreamManager
import com.ad.core.streaming.DvrBufferInfo
import com.obleno.common.AdPlayer
import com.obleno.common.CommonContext
import com.obleno.core.OblenoCoreManager
import com.obleno.core.adFetcher.OblenoAdRequest
import com.obleno.core.privacy.GDPRConsent
import com.obleno.mercury.plugin.internal.db.MercuryEventDatabase
import com.obleno.obfuscated.url.StreamUrl
import com.obleno.testing.RecordingAdPlayer
import fr.synonia.nrj.runMainLooperUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import stubserver.StubServerRunner
import java.time.Duration

@RunWith(StubServerRunner::class)
class OblenoAdStreamManagerTest {
    private val player = RecordingAdPlayer()
    /**
     * Callbacks become short strings; pause and willStart include the URL so tests can compare it
     * with the one the player loaded.
     */
    private val events = mutableListOf<String>()
    private val companions = mutableListOf<Ad?>()
    private val listener = object : AdStreamManager.Listener {
        override fun adBreakStarted(adStreamManager: AdStreamManager, adBaseManager: AdBaseManager) { events += "breakStarted" }
        override fun adBreakEnded(adStreamManager: AdStreamManager, adBaseManager: AdBaseManager) { events += "breakEnded" }
        override fun didFinishPlayingUrl(adStreamManager: AdStreamManager, url: Uri) { events += "finished" }
        override fun didPausePlayingUrl(adStreamManager: AdStreamManager, url: Uri) { events += "paused $url" }
        override fun didResumePlayingUrl(adStreamManager: AdStreamManager, url: Uri) { events += "resumed" }
        override fun willStartPlayingUrl(adStreamManager: AdStreamManager, url: Uri) { events += "willStart $url" }
        override fun onDvrMetadataReceived(adStreamManager: AdStreamManager, dvrBufferInfo: DvrBufferInfo?) {}
        override fun onError(adStreamManager: AdStreamManager, error: Error) { events += "error" }
        override fun onMetadataChanged(adStreamManager: AdStreamManager, metadata: AdPlayer.MetadataItem) {}
        override fun onCompanionReceived(adStreamManager: AdStreamManager, adId: String?, ad: Ad?, vastUri: Uri, clickthroughUrl: String?) {
            companions += ad
        }
    }
    private lateinit var manager: OblenoAdStreamManager
    /**
     * The player receives this address with query parameters appended, so tests compare the prefix
     * or single parameters.
     */
    private val stream = "${StubServer.BASE}/stream/nrj"

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        AdSDK.applicationContext = app
        CommonContext.setMainContext(app)
        manager = OblenoAdStreamManager(AdManagerStreamingSettings.Builder().adPlayerInstance(player).build())
        manager.addListener(listener)
    }

    @After
    fun tearDown() {
        manager.cleanup()
        OblenoCoreManager.afrConfig = null
        OblenoCoreManager.gdprConsent = GDPRConsent.NOT_APPLICABLE
        // Built now on the main thread: built first by the analytics thread while Robolectric creates
        // the next test's Application, its service bind deadlocks with the main thread's.
        MercuryEventDatabase.getInstance(RuntimeEnvironment.getApplication())
    }

    private fun playStream(): Uri {
        manager.play(stream)
        // play returns before the player gets a URL, so the looper is pumped until one arrives.
        runMainLooperUntil { player.loaded.isNotEmpty() }
        return Uri.parse(player.loaded.last())
    }

    @Test
    fun playsTheStreamWithItsParametersThenPauses() {
        // Consent is granted before play so that the GDPR query parameter reads true.
        OblenoCoreManager.gdprConsent = GDPRConsent.GRANTED
        val uri = playStream()
        assertTrue(uri.toString().startsWith("$stream?"))
        assertEquals("true", uri.getQueryParameter(StreamUrl.QueryParameter.GDPR.rawValue))
        assertEquals(StreamUrl.sdkVersion, uri.getQueryParameter(StreamUrl.QueryParameter.SDK_VERSION.rawValue))
        // Only willStart may have been raised before pause; an early error or pause would change
        // this list.
        assertEquals(listOf("willStart $uri"), events)
        assertTrue(player.playing)

        manager.pause()
        assertFalse(player.playing)
        assertEquals("paused $uri", events.last())
    }

    @Test
    fun anInvalidUrlIsNotPlayed() {
        manager.play("not a url")
        // Advances the main looper a full second so that any delayed load would already have
        // reached the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(player.loaded.isEmpty())
    }

    @Test
    fun anAdBreakInTheMetadataBringsItsCompanionAndEndsAfterItsDuration() {
        // Sends ad requests to the stub server with zone 1001; the asserts below look for this
        // zone id and the metadata context in the request query.
        OblenoCoreManager.afrConfig = AfrConfig(OblenoAdRequest.HttpProtocol.HTTP, "127.0.0.1:${StubServer.PORT}", "adserver/afr", "1001")
        playStream()
        // The metadata is a query string: duration=3 gives a three-second break, adId 42,
        // companion=1 asks for a companion, and context ctx1 is passed on to the ad request.
        player.emitMetadata(AdPlayer.MetadataItem("url", "duration=3&adId=42&companion=1&context=ctx1"))
        // breakStarted is expected right away, before the looper has run.
        assertEquals("breakStarted", events.last())

        runMainLooperUntil { companions.isNotEmpty() }
        val afr = StubServer.requests.last { it.path == "/adserver/afr" }
        assertTrue(afr.query, afr.query.contains("aw_0_1st.zoneId=1001") && afr.query.contains("aw_0_1st.context=ctx1"))
        assertTrue(companions[0]!!.companionResource!!.endsWith("/adserver/assets/companion-300x250.png"))

        // Three seconds of looper time match duration=3, after which the break must have ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("breakEnded", events.last())
    }

    @Test
    fun aZoneWithoutAdsBringsNoCompanion() {
        // Zone 999 is the one the test name calls without ads, so the ad request goes out but no
        // companion may follow.
        OblenoCoreManager.afrConfig = AfrConfig(OblenoAdRequest.HttpProtocol.HTTP, "127.0.0.1:${StubServer.PORT}", "adserver/afr", "999")
        playStream()
        val before = StubServer.requests.size
        player.emitMetadata(AdPlayer.MetadataItem("url", "duration=3&adId=43&companion=1&context=ctx2"))
        runMainLooperUntil { StubServer.requests.drop(before).any { it.path == "/adserver/afr" } }
        // Half a second more gives a late companion callback time to arrive before asserting that
        // none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(companions.isEmpty())
    }

    @Test
    fun aSkippedAdResumesTheStreamWithTheSkipParameterUntilCleanup() {
        val uri = playStream()
        player.emitMetadata(AdPlayer.MetadataItem("url", "duration=30&adId=44"))
        // Taken right after the metadata, so the skip posted below targets this break.
        val breakManager = manager.currentAdBaseManager as AdBaseManagerForModules

        // Posting DidSkip on the module bus must reload the stream with 44 in the skip parameter,
        // keep the SDK version parameter, and put breakEnded just before the reload's own event.
        ModuleManager.post(ModuleEvent(AdEvent.Type.State.DidSkip, null, breakManager))
        assertEquals("44", Uri.parse(player.loaded.last()).getQueryParameter(StreamUrl.QueryParameter.SKIP_AD.rawValue))
        assertEquals(uri.getQueryParameter(StreamUrl.QueryParameter.SDK_VERSION.rawValue), Uri.parse(player.loaded.last()).getQueryParameter(StreamUrl.QueryParameter.SDK_VERSION.rawValue))
        assertEquals("breakEnded", events[events.size - 2])

        player.emitMetadata(AdPlayer.MetadataItem("url", "duration=30&adId=45"))
        // After cleanup, a skip for the adId 45 break must not load anything, so the number of
        // loads stays the same.
        manager.cleanup()
        val loads = player.loaded.size
        ModuleManager.post(ModuleEvent(AdEvent.Type.State.DidSkip, null, manager.currentAdBaseManager as AdBaseManagerForModules))
        assertEquals(loads, player.loaded.size)
    }
}
