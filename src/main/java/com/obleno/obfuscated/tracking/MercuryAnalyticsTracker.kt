package com.obleno.obfuscated.tracking

import com.obleno.common.analytics.AnalyticsConnector
import com.obleno.common.analytics.AnalyticsEvent
import com.obleno.mercury.plugin.internal.db.MercuryEvent
import com.obleno.obfuscated.worker.WorkerDependencies
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Stores each analytics event as a MercuryEvent row (the event and its custom params as JSON) and
 * schedules a sync once a batch of the configured size is stored, or on send.
 */
internal class MercuryAnalyticsTracker(private val dependencies: WorkerDependencies) : AnalyticsConnector {
    private val moshi = Moshi.Builder().build()
    private val eventAdapter = moshi.adapter(AnalyticsEvent::class.java)
    private val paramsAdapter = moshi.adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))

    override fun onLog(analyticsEvent: AnalyticsEvent) {
        executor.execute {
            val dao = dependencies.eventDatabase.mercuryEventDao()
            dao.insert(MercuryEvent(
                uuid = UUID.randomUUID().toString(),
                type = analyticsEvent.id,
                event = eventAdapter.toJson(analyticsEvent).toByteArray(),
                clientFields = paramsAdapter.toJson(analyticsEvent.customParams ?: emptyMap()).toByteArray()
            ))
            if (dao.count() >= dependencies.config.eventBatchSize) dependencies.scheduleSync()
        }
    }

    override fun onSend() {
        executor.execute { dependencies.scheduleSync() }
    }

    private companion object {
        val executor = Executors.newSingleThreadExecutor()
    }
}
