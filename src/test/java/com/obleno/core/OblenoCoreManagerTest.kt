/*
 * Checks the core manager's start-up and the zero-config loader against the stub server that the
 * runner provides. Each test starts with the Robolectric application as the SDK context and with
 * ZCManager's storage and memory cleared. The zero-config tests call setInstallationId and pump
 * the main looper until its callback reports success or failure. They then read the event types
 * the listener recorded and the values that were loaded.
 */
package com.obleno.core

import com.ad.core.AdSDK
import com.obleno.core.zc.ZCEventType
import com.obleno.core.zc.ZCManager
import com.obleno.core.zc.ZCManagerListener
import com.obleno.core.zc.model.ZCConfig
import fr.synonia.nrj.runMainLooperUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer
import stubserver.StubServerRunner

@RunWith(StubServerRunner::class)
class OblenoCoreManagerTest {
    /**
     * Holds the event type of each listener call, in arrival order; JUnit builds a new instance
     * per test, so the expectation of a single UPDATED starts from an empty list.
     */
    private val received = mutableListOf<ZCEventType>()
    private val listener = object : ZCManagerListener {
        override fun onReceiveZCEvent(zcConfig: ZCConfig, eventType: ZCEventType) { received += eventType }
    }

    @Before
    fun setUp() {
        AdSDK.applicationContext = RuntimeEnvironment.getApplication()
        // Clears whatever an earlier test loaded, so a leftover cached config cannot satisfy this
        // test's expectations.
        ZCManager.cleanupStorageAndMemory()
    }

    @Test
    fun initializeOpensTheDatabaseAndKeepsItsUniqueId() {
        OblenoCoreManager.initialize("player-1")
        val id = OblenoCoreManager.awsUniqueId
        // The !! fails the test at once if initialize left the database unset.
        assertNotNull(OblenoCoreManager.oblenoCoreDatabase!!.awsPinpointTaskDao())
        assertTrue(id.isNotEmpty())
        // A second initialize with the same player must keep the unique id read above rather than
        // produce a new one.
        OblenoCoreManager.initialize("player-1")
        assertEquals(id, OblenoCoreManager.awsUniqueId)
        assertEquals("player-1", OblenoCoreManager.playerId)
    }

    @Test
    fun theZeroConfigLoadsFromTheServerClampedThenFromItsCache() {
        ZCManager.addListener(listener)
        var loaded: Boolean? = null
        ZCManager.setInstallationId("nrj-test") { loaded = it }
        runMainLooperUntil { loaded != null }
        assertTrue(loaded!!)
        // The app's own load (nrj-android) may answer after it, so look for the request by its path.
        assertTrue(StubServer.requests.any { it.path == "/adsdk/nrj-test.json" })
        // The app's start made the first load, so this one is an update.
        assertEquals(listOf(ZCEventType.UPDATED), received)
        assertEquals(20, ZCManager.zcConfig.general.location.maxPrecisionDecimals)
        assertEquals(100, ZCManager.zcConfig.general.motionActivity.maxNumberOfActivities)

        // The value still reads 20 after reinit, which the test takes as the config being served
        // from its cache.
        ZCManager.reinit()
        assertEquals(20, ZCManager.zcConfig.general.location.maxPrecisionDecimals)

        loaded = null
        ZCManager.addListener(listener)
        // The server knows no config for this id, so the callback gets false and the value 20
        // loaded earlier must stay in place.
        ZCManager.setInstallationId("unknown-installation") { loaded = it }
        runMainLooperUntil { loaded != null }
        assertFalse(loaded!!)
        assertEquals(20, ZCManager.zcConfig.general.location.maxPrecisionDecimals)
    }

    @Test
    fun aListenerMayAddAnotherWhileBeingNotified() {
        val adder = object : ZCManagerListener {
            // Registers a listener from inside a notification, so the test passes only if dispatch
            // copes with the listener list growing while it is being walked.
            override fun onReceiveZCEvent(zcConfig: ZCConfig, eventType: ZCEventType) { ZCManager.addListener(listener) }
        }
        ZCManager.addListener(adder)
        var loaded: Boolean? = null
        ZCManager.setInstallationId("nrj-test") { loaded = it }
        runMainLooperUntil { loaded != null }
        assertTrue(loaded!!)
        // removeListener returning true shows adder was still registered after the dispatch.
        assertTrue(ZCManager.removeListener(adder))
    }
}
