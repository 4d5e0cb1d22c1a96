/*
 * onLog filters each event by its category's exclude list and level, then buffers it. A batch goes
 * out when it reaches batchSize, or when a timer armed by the batch's first event fires with no
 * send in between. onSend empties the buffer under its lock. Then, on the single-thread executor
 * shared by all instances, it stores the batch as JSON in a task row. It also enqueues an upload
 * worker that needs a network and is given the task's uuid, the session and the connector's
 * settings.
 */
package com.obleno.obfuscated.pinpoint

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.ad.core.AdSDK
import com.obleno.common.analytics.AnalyticsCollector
import com.obleno.common.analytics.AnalyticsConnector
import com.obleno.common.analytics.AnalyticsEvent
import com.obleno.common.extension.toIso8601
import com.obleno.core.OblenoCoreManager
import com.obleno.core.analytics.internal.UploadAnalyticsWorker
import com.obleno.core.db.internal.AwsPinpointTask
import com.obleno.core.zc.model.ZCAnalytics
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Sends the SDK's analytics events to AWS Pinpoint, as the zero-config's "pinpoint" connector says.
 * Events at or under their category's level are kept; each full batch (or each send, or the events
 * kept once the connector's minimumSendInterval has passed since the last send) is stored as a task
 * in OblenoCoreDatabase and uploaded by UploadAnalyticsWorker.
 */
class AwsPinpointConnector(private val analytics: ZCAnalytics) : AnalyticsConnector {
    /**
     * getValue throws if the zero-config has no "pinpoint" connector, so construction fails in
     * that case.
     */
    private val connector = analytics.connectors.getValue("pinpoint")
    private val sessionId = UUID.randomUUID().toString()
    private val sessionStartTimestamp = Date().toIso8601() ?: ""
    private val events = mutableListOf<AnalyticsEvent>()
    @Volatile private var lastSend = System.currentTimeMillis()
    private val adapter = Moshi.Builder().build()
        .adapter<List<AnalyticsEvent>>(Types.newParameterizedType(List::class.java, AnalyticsEvent::class.java))

    override fun onLog(analyticsEvent: AnalyticsEvent) {
        val category = analytics.categories[analyticsEvent.category]
        if (category?.excludeIds?.contains(analyticsEvent.id) == true) return
        val level = category?.level ?: analytics.defaultLevel
        // A NONE event is never kept; any other event is dropped when comparing the category's
        // level with the event's level gives a negative number.
        if (analyticsEvent.level == AnalyticsCollector.Level.NONE || level.compare(analyticsEvent.level) < 0) return
        val full = synchronized(events) {
            events.add(analyticsEvent)
            // Only the first event of a batch arms the timer, which captures lastSend as since.
            // For example, with minimumSendInterval 10, a last send at 1000 ms and a first event
            // at 4000 ms, the delay is 1000 + 10000 - 4000 = 7000 ms. If a send happens before
            // then, lastSend changes and the timer does nothing.
            if (events.size == 1) lastSend.let { since ->
                executor.schedule({ if (lastSend == since) onSend() }, since + (connector.minimumSendInterval * 1000).toLong() - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
            }
            events.size >= connector.batchSize
        }
        if (full) onSend()
    }

    override fun onSend() {
        // lastSend moves only when something was taken, so an empty send leaves a pending timer
        // valid.
        val batch = synchronized(events) { events.toList().also { events.clear(); if (it.isNotEmpty()) lastSend = System.currentTimeMillis() } }
        if (batch.isEmpty()) return
        // Without a database or an application context, the batch already taken out of the buffer
        // is dropped, not put back.
        val database = OblenoCoreManager.oblenoCoreDatabase ?: return
        val context = AdSDK.applicationContext ?: return
        val uuid = UUID.randomUUID().toString()
        executor.execute {
            database.awsPinpointTaskDao().insert(AwsPinpointTask(uuid, adapter.toJson(batch)))
            val request = OneTimeWorkRequestBuilder<UploadAnalyticsWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(workDataOf(
                    "work_uuid" to uuid,
                    "current_session_id" to sessionId,
                    "current_session_start_timestamp" to sessionStartTimestamp,
                    "pinpoint_region" to connector.region,
                    "pinpoint_project_id" to connector.projectId,
                    "pinpoint_access_key" to connector.accessKey,
                    "pinpoint_secret_access_key" to connector.secretAccessKey
                ))
                .build()
            WorkManager.getInstance(context).enqueue(request)
        }
    }

    private companion object {
        val executor = Executors.newSingleThreadScheduledExecutor()
    }
}
