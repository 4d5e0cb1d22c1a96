package com.obleno.core.analytics

import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.ad.core.AdSDK
import com.obleno.common.analytics.AnalyticsCollector
import com.obleno.common.analytics.AnalyticsEvent
import com.obleno.common.extension.dateFromIso8601
import com.obleno.core.OblenoCoreManager
import com.obleno.core.analytics.internal.UploadAnalyticsWorker
import com.obleno.core.db.internal.AwsPinpointTask
import com.obleno.core.zc.ZCManager
import com.obleno.mercury.plugin.internal.db.MercuryEventDatabase
import fr.synonia.nrj.runMainLooperUntil
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.AnalyticsRoutes
import stubserver.StubServer
import stubserver.StubServerRunner
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executors

/** The SDK's analytics as the app's start sets them up from its zero-config (Pinpoint and Mercury). */
@RunWith(StubServerRunner::class)
class AnalyticsUploadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val background = Executors.newSingleThreadExecutor()

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().build(), WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS)
        // As on Android, unbinding a service does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
    }

    private fun loadZeroConfig(installationId: String) {
        var loaded: Boolean? = null
        ZCManager.setInstallationId(installationId) { loaded = it }
        runMainLooperUntil { loaded != null }
        assertTrue(loaded!!)
    }

    private fun event(id: String) = AnalyticsEvent(id, "ADREN", AnalyticsCollector.Level.INFO, mapOf("streamURL" to "http://radio/nrj"))

    private fun works(tag: String) = background.submit<List<WorkInfo>> { WorkManager.getInstance(app).getWorkInfosByTag(tag).get() }.get()

    /** Meets the constraints of the tag's unfinished work, as the device does once online. */
    private fun meetConstraints(tag: String) =
        works(tag).filter { !it.state.isFinished }.forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }

    /** Runs the work of the tag as the device would once its constraints are met; all of it succeeds. */
    private fun runWork(tag: String) {
        runMainLooperUntil { works(tag).isNotEmpty() }
        runMainLooperUntil {
            meetConstraints(tag)
            works(tag).all { it.state.isFinished }
        }
        assertEquals(setOf(WorkInfo.State.SUCCEEDED), works(tag).map { it.state }.toSet())
    }

    private fun storedPinpointTasks() = background.submit<Int> {
        OblenoCoreManager.oblenoCoreDatabase!!.query("SELECT COUNT(*) FROM aws_pinpoint_task", null).use { it.moveToFirst(); it.getInt(0) }
    }.get()

    @Test
    fun loggedEventsAreStoredThenUploadedSignedToPinpointAndRemoved() {
        // The app's start loads its zero-config, which sets up the Pinpoint connector.
        runMainLooperUntil { ZCManager.installationId == "nrj-android" }
        val before = AnalyticsRoutes.PINPOINT_BATCHES.size
        val ids = listOf("ad-stream-start", "ad-stream-pause", "ad-stream-resume")
        ids.forEach { AdSDK.analytics!!.log(event(it)) }
        // Events kept from before may share the batches: the rest is sent too.
        AdSDK.analytics!!.send()

        runWork(UploadAnalyticsWorker::class.java.name)
        assertTrue(AnalyticsRoutes.PINPOINT_BATCHES.drop(before).flatten().containsAll(ids))
        assertEquals(0, storedPinpointTasks())
    }

    @Test
    fun eventsShortOfABatchAreUploadedWhenTheirConnectorIsReplacedOrItsSendIntervalHasPassed() {
        runMainLooperUntil { ZCManager.installationId == "nrj-android" }
        val before = AnalyticsRoutes.PINPOINT_BATCHES.size
        AdSDK.analytics!!.log(event("ad-before-replace"))
        // The replaced connector sends the event it holds; the new one sends its own 1 s (its minimumSendInterval) after its start.
        loadZeroConfig("nrj-pinpoint-1s")
        AdSDK.analytics!!.log(event("ad-after-replace"))

        runMainLooperUntil {
            meetConstraints(UploadAnalyticsWorker::class.java.name)
            AnalyticsRoutes.PINPOINT_BATCHES.drop(before).flatten().containsAll(listOf("ad-before-replace", "ad-after-replace"))
        }
        // The app's own connector again, so that the next tests' uploads come only from what they log.
        loadZeroConfig("nrj-android")
    }

    @Test
    fun aFailedUploadIsRetriedWithItsBatchKept() {
        OblenoCoreManager.initialize("nrj-android")
        val payload = Moshi.Builder().build().adapter<List<AnalyticsEvent>>(Types.newParameterizedType(List::class.java, AnalyticsEvent::class.java))
            .toJson(listOf(event("ad-stream-start")))
        val dao = OblenoCoreManager.oblenoCoreDatabase!!.awsPinpointTaskDao()
        background.submit { dao.insert(AwsPinpointTask("batch-1", payload)) }.get()
        fun upload(region: String): ListenableWorker.Result = background.submit<ListenableWorker.Result> {
            val worker = TestListenableWorkerBuilder<UploadAnalyticsWorker>(app).setInputData(workDataOf(
                "work_uuid" to "batch-1", "current_session_id" to "s1", "pinpoint_region" to region, "pinpoint_project_id" to "nrjproject",
                "pinpoint_access_key" to "AKIDSTUBNRJ", "pinpoint_secret_access_key" to "stub-secret-nrj")).build()
            runBlocking { worker.doWork() }
        }.get()

        // No server answers for this region: the batch waits for the retry.
        assertEquals(ListenableWorker.Result.retry(), upload("eu-north-9"))
        assertNotNull(background.submit<AwsPinpointTask?> { dao.findByUUID("batch-1") }.get())
        assertEquals(ListenableWorker.Result.success(), upload("eu-west-1"))
        assertNull(background.submit<AwsPinpointTask?> { dao.findByUUID("batch-1") }.get())
    }

    @Test
    fun eventTimestampsAreIso8601UnderAThaiLocale() {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale("th", "TH"))
        try {
            val year = Calendar.getInstance(Locale.US).get(Calendar.YEAR)
            val timestamp = event("ad-stream-start").timestamp
            assertTrue(timestamp, timestamp.startsWith("$year-"))
            assertEquals(year, Calendar.getInstance(Locale.US).apply { time = timestamp.dateFromIso8601()!! }.get(Calendar.YEAR))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun mercuryEventsBecomeRowsSyncedToItsConfiguredEndpointUntilItIsDisabled() {
        loadZeroConfig("nrj-mercury-off")
        loadZeroConfig("nrj-android")
        val ids = (1..10).map { "ad-event-$it" }
        ids.forEach { AdSDK.analytics!!.log(event(it)) }

        runWork("mercury")
        assertTrue(AnalyticsRoutes.MERCURY_FRAMES.last().containsAll(ids))
        fun stored() = background.submit<Int> { MercuryEventDatabase.getInstance(app).mercuryEventDao().count() }.get()
        runMainLooperUntil { stored() == 0 }

        // A changed section restarts the module with it: the next batch goes to the new endpoint.
        loadZeroConfig("nrj-android-v2")
        ids.forEach { AdSDK.analytics!!.log(event(it)) }
        runMainLooperUntil { meetConstraints("mercury"); StubServer.requests.any { it.path == "/mercury/events/v2" } && stored() == 0 }

        loadZeroConfig("nrj-mercury-off")
        AdSDK.analytics!!.log(event("ad-after-disable"))
        Thread.sleep(300)
        assertEquals(0, stored())
    }
}
