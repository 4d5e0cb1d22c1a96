/*
 * WorkerDependencies groups the config, database, encoder, HTTP client and sync scheduling. The
 * default implementation builds these from a Context and uses Dispatchers.IO. It schedules each
 * sync as unique WorkManager work under the Mercury tag and passes the endpoint and batch size to
 * the worker.
 */
package com.obleno.obfuscated.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.obleno.common.Utils
import com.obleno.mercury.plugin.config.ConfigMercuryAnalyticsPlugin
import com.obleno.mercury.plugin.internal.db.MercuryEventDatabase
import com.obleno.mercury.plugin.internal.work.MercuryEventSyncWorker
import com.obleno.obfuscated.frame.EventFrameEncoder
import com.obleno.obfuscated.network.NetworkObserver
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/**
 * What the Mercury tracker and its sync worker work with.
 */
internal interface WorkerDependencies {
    val config: ConfigMercuryAnalyticsPlugin
    val coroutineContext: CoroutineContext
    val eventDatabase: MercuryEventDatabase
    val encoder: EventFrameEncoder
    val http: Http

    /** Schedules one sync of the stored events with the endpoint. */
    fun scheduleSync()

    interface Http {
        /** True when the endpoint answered 2xx. */
        fun post(url: String, headers: Map<String, String>, body: ByteArray): Boolean
    }
}

internal class DefaultWorkerDependencies(
    override val config: ConfigMercuryAnalyticsPlugin,
    private val context: Context
) : WorkerDependencies {
    override val coroutineContext: CoroutineContext = Dispatchers.IO
    /**
     * This is a getter, so MercuryEventDatabase.getInstance runs on every access.
     */
    override val eventDatabase: MercuryEventDatabase get() = MercuryEventDatabase.getInstance(context)
    override val encoder = EventFrameEncoder()
    override val http = object : WorkerDependencies.Http {
        override fun post(url: String, headers: Map<String, String>, body: ByteArray) = try {
            // Any non-null reply counts as success, and any exception becomes false, so callers
            // only ever see a Boolean.
            Utils.synchronousApiCall(url, Utils.HttpMethodEnum.POST, headers, body, 30_000) != null
        } catch (e: Exception) {
            false
        }
    }

    /** Syncs again whenever the device gets a network back. */
    val deviceNetworkObserver: NetworkObserver? by lazy { NetworkObserver(context) { scheduleSync() } }

    override fun scheduleSync() {
        val request = OneTimeWorkRequestBuilder<MercuryEventSyncWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(workDataOf(
                MercuryEventSyncWorker.INPUT_MERCURY_ENDPOINT to config.mercuryEndpoint,
                MercuryEventSyncWorker.INPUT_EVENT_BATCH_SIZE to config.eventBatchSize
            ))
            .addTag(MercuryEventSyncWorker.WORKER_MERCURY_TAG)
            .build()
        // APPEND_OR_REPLACE chains the request after pending sync work of the same name, or starts
        // a new chain when that work failed or was cancelled, so syncs run one after another.
        WorkManager.getInstance(context).enqueueUniqueWork(MercuryEventSyncWorker.WORKER_MERCURY_TAG, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }
}
