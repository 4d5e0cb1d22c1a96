/*
 * Uploads every stored analytics event in one background pass. It reads the endpoint from the
 * input data, builds dependencies from it, loads all rows through the DAO, encodes them into one
 * frame and posts the bytes. Rows are deleted only after the post reports success, so a failed
 * upload leaves them for the next run.
 */
package com.obleno.mercury.plugin.internal.work

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.obleno.common.log.DefaultLogger
import com.obleno.mercury.plugin.config.ConfigMercuryAnalyticsPlugin
import com.obleno.obfuscated.frame.toEventFrame
import com.obleno.obfuscated.worker.DefaultWorkerDependencies
import com.obleno.obfuscated.worker.WorkerDependencies
import kotlinx.coroutines.withContext

internal class MercuryEventSyncWorker(private val context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    companion object {
        const val TAG = "MercuryRequestWorker"
        const val INPUT_MERCURY_ENDPOINT = "mercury_endpoint"
        const val INPUT_EVENT_BATCH_SIZE = "event_batch_size"
        const val MAX_RETRY_COUNT = 3
        const val WORKER_MERCURY_TAG = "mercury"
    }

    override suspend fun doWork(): Result {
        val endpoint = inputData.getString(INPUT_MERCURY_ENDPOINT)
        if (endpoint == null) {
            DefaultLogger.e(
                TAG,
                "required $INPUT_MERCURY_ENDPOINT value not provided to worker, unable to execute"
            )
        }
        // A missing endpoint fails at once instead of retrying, since later attempts would get the
        // same input.
        endpoint ?: return Result.failure()

        val dependencies = getDependencies(endpoint)

        return withContext(dependencies.coroutineContext) {

            val dao = dependencies.eventDatabase.mercuryEventDao()
            val storedEvents = dao.getAll()

            // With no stored events the worker succeeds without making a request.
            if (storedEvents.isNotEmpty()) {
                with(dependencies) {
                    val postBody = toEventFrame(storedEvents, encoder)

                    if (!postBody.toByteArray()
                            .let {
                                http.post(
                                    endpoint,
                                    mapOf("Content-Type" to "application/octet-stream"),
                                    it
                                )
                            }
                    ) {
                        // runAttemptCount starts at 0, so attempts 0 to 2 ask for a retry and
                        // attempt 3 fails, giving at most four posts.
                        return@withContext if (runAttemptCount < MAX_RETRY_COUNT) Result.retry() else Result.failure()
                    }
                    // Passes the same list that was sent, so rows stored after getAll are not part
                    // of this delete.
                    dao.deleteAll(storedEvents)
                }
            }

            Result.success()
        }
    }

    @VisibleForTesting
    internal fun getDependencies(
        mercuryEndpoint: String
    ): WorkerDependencies =
        DefaultWorkerDependencies(
            ConfigMercuryAnalyticsPlugin(true, mercuryEndpoint, inputData.getInt(INPUT_EVENT_BATCH_SIZE, 25)),
            context
        )
}
