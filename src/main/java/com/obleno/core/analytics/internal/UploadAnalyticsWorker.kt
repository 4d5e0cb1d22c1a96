/*
 * Uploads a stored batch of analytics events as a signed POST to the events API of the region and
 * project named in the input data. The constructor's init block loads the task row and its event
 * list, which doWork later reads. doWork turns the events into one batch with getBatchItem, which
 * builds each event's Session with getSessionFromData and its app fields with getAppData.
 * postBatch then serializes, signs and sends that batch, and getPinpointResponse parses the reply
 * into the final result. deleteTask removes the stored row whenever the work ends without a retry.
 */
package com.obleno.core.analytics.internal

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ad.core.AdvertisementSettings
import com.obleno.common.Utils
import com.obleno.common.analytics.AnalyticsEvent
import com.obleno.common.extension.dateFromIso8601
import com.obleno.common.log.DefaultLogger
import com.obleno.core.OblenoCoreManager
import com.obleno.core.OblenoCoreManagerSecondProcess
import com.obleno.core.analytics.internal.model.request.BatchItem
import com.obleno.core.analytics.internal.model.request.Endpoint
import com.obleno.core.analytics.internal.model.request.EndpointDemographic
import com.obleno.core.analytics.internal.model.request.EndpointLocation
import com.obleno.core.analytics.internal.model.request.EndpointUser
import com.obleno.core.analytics.internal.model.request.Event
import com.obleno.core.analytics.internal.model.request.EventsBatch
import com.obleno.core.analytics.internal.model.request.Session
import com.obleno.core.analytics.internal.model.response.PinpointResults
import com.amazonaws.DefaultRequest
import com.amazonaws.auth.AWS4Signer
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.http.HttpMethodName
import com.amazonaws.internal.StaticCredentialsProvider
import com.amazonaws.util.StringUtils
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.LinkedHashMap
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UploadAnalyticsWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    // utils

    @VisibleForTesting
    internal fun getAppData(): Triple<String, String, String> {
        // getBatchItem reads these by position (first version, second title, third build version),
        // so the order must stay fixed; the build version tries the com.ad.core BuildConfig before
        // the com.obleno.sdk one, then falls back to "unknown".
        return Triple(
            Utils.getAppVersion(applicationContext) ?: "unknown",
            Utils.getAppTitle(applicationContext),
            Utils.getBuildVersionName("com.ad.core.BuildConfig") ?: Utils.getBuildVersionName("com.obleno.sdk.BuildConfig") ?: "unknown",
        )
    }

    @VisibleForTesting
    internal fun getEndpointUrlString(region: String): String {
        return "https://pinpoint.${region.trim()}.amazonaws.com/"
    }

    @VisibleForTesting
    internal fun getResourcePath(projectId: String): String {
        // Has no leading slash: project "abc" gives "v1/apps/abc/events", and joined with the
        // endpoint URL it gives ".../amazonaws.com/v1/apps/abc/events".
        return "v1/apps/${projectId.trim()}/events"
    }

    @VisibleForTesting
    internal suspend fun getPinpointResponse(content: String): PinpointResults? {
        val moshi = Moshi.Builder().build()
        return withContext(Dispatchers.IO) {
            // Any exception, malformed JSON included, yields null, and doWork treats a null result
            // as accepted rather than as a failure.
            try {
                moshi.adapter<PinpointResults>(PinpointResults::class.java).fromJson(content)
            } catch (e: Exception) {
                null
            }
        }
    }

    @VisibleForTesting
    internal fun getBatchItem(eventList: List<AnalyticsEvent>, userId: String): BatchItem {
        // The same awsUniqueId keys the batch map built below, and userId is the advertising ID
        // that doWork passes in.
        val endpoint = Endpoint(
            OblenoCoreManager.awsUniqueId,
            EndpointUser(userId),
            EndpointDemographic(),
            location = EndpointLocation()
        )

        // Empty strings stand in when the keys are absent; these values reach every event except
        // "_session.stop" ones.
        val sessionId = inputData.getString("current_session_id") ?: ""
        val sessionStartTimestamp =
            inputData.getString("current_session_start_timestamp") ?: ""

        // Insertion order is kept, so events serialize in the order of eventList.
        val eventsMap = LinkedHashMap<String, Event>()

        eventList.forEach { analyticsEvent ->

            val attributes = LinkedHashMap<String, Any?>()
            // Params are copied after these two, so a param named "Category" or "Level" overwrites
            // them.
            attributes["Category"] = analyticsEvent.category
            attributes["Level"] = analyticsEvent.level.rawValue

            val metrics = LinkedHashMap<String, Any?>()

            // Chosen per event: stop events get their own session and duration, others share the
            // worker's current session.
            val session: Session = getSessionFromData(analyticsEvent, sessionId, sessionStartTimestamp)

            // add all event parameters to attributes or metrics
            if (analyticsEvent.id != "_session.stop") {
                // Strings and booleans become attributes and Int, Long and Double become metrics;
                // any other type, such as Float or a nested map, is dropped. For example,
                // {"screen":"home","count":3} gives attribute screen and metric count.
                analyticsEvent.params.forEach { (key, value) ->
                    when (value) {
                        is String, is Boolean -> attributes[key] = value
                        is Int, is Long, is Double -> metrics[key] = value
                        else -> {
                            // skip other types
                        }
                    }
                }
            }

            // event

            val eventData = getAppData()
            // getAppData runs once per event, and its fields are passed by position.
            val event = Event(
                analyticsEvent.id,
                attributes,
                metrics,
                analyticsEvent.timestamp,
                eventData.third,
                applicationContext.packageName,
                eventData.second,
                eventData.first,
                "OblenoSdk",
                session
            )
            // A fresh random key per event keeps two identical events as separate entries.
            val eventId = UUID.randomUUID().toString()
            eventsMap[eventId] = event
        }

        // create batch

        val eventsBatch = EventsBatch(endpoint, eventsMap)
        // The batch holds a single entry keyed by the same awsUniqueId as its endpoint.
        return BatchItem(mapOf(OblenoCoreManager.awsUniqueId to eventsBatch))
    }

    @VisibleForTesting
    internal fun getSessionFromData(it: AnalyticsEvent, sessionId: String, sessionStartTimestamp: String): Session {
        // get session data
        val session: Session = if (it.id == "_session.stop") {
            // session is belong to a stop session event (let's compute the duration for this particular session)

            val startDate = it.params["startTimestamp"] as? String
            // Both timestamps come from the event's own params, not from the input data.
            val stopDate = it.params["stopTimestamp"] as? String

            // Stays 0 unless both timestamps convert to non-null values; for example, time values
            // of 1000 and 61000 give 60000.
            var duration = 0L
            if (startDate != null) {
                val start = startDate.dateFromIso8601()
                val stop = stopDate?.dateFromIso8601()

                if (start != null && stopDate != null && stop != null) {
                    duration = stop.time - start.time
                }
            }

            // A missing sessionId param gives an empty ID.
            Session(
                it.params["sessionId"]?.toString() ?: "",
                duration,
                startDate,
                stopDate
            )
        } else {
            // Non-stop events carry the input session ID and start with null duration and stop.
            Session(
                sessionId,
                null,
                sessionStartTimestamp,
                null
            )
        }
        return session
    }

    /**
     * Returns the first element of the pair from synchronousApiCall, which doWork parses as the
     * response JSON; a null there makes doWork fail.
     */
    fun postBatch(batchItem: BatchItem): String? {
        // params

        val awsRegion =
            inputData.getString("pinpoint_region") ?: ""
        // Missing input keys become empty strings rather than stopping the call.
        val projectId =
            inputData.getString("pinpoint_project_id") ?: ""

        val accessKey =
            inputData.getString("pinpoint_access_key") ?: ""
        val secretAccessKey =
            inputData.getString("pinpoint_secret_access_key") ?: ""

        // build batch

        val moshi = Moshi.Builder().build()
        val adapter = moshi.adapter(BatchItem::class.java)
        val json = adapter.toJson(batchItem)

        // build request

        val awsCredentials = BasicAWSCredentials(accessKey, secretAccessKey)
        val awsCredentialsProvider = StaticCredentialsProvider(awsCredentials)

        val data = json.toByteArray(StringUtils.UTF8)
        // The same service name is given to the signer below; both must match for the signature to
        // hold.
        val request: com.amazonaws.Request<Any> = DefaultRequest("mobiletargeting")

        request.endpoint = URI.create(getEndpointUrlString(awsRegion))
        request.httpMethod = HttpMethodName.POST
        request.resourcePath = getResourcePath(projectId)

        // The body is set so that the signer can cover it; Content-Length is the UTF-8 byte count
        // of the same JSON.
        request.content = data.inputStream()

        request.addHeader("Content-Type", "application/json")
        request.addHeader("Accept", "*/*")
        request.addHeader("Content-Length", data.size.toString())
        request.addHeader("x-amz-content-sha256", "required")

        // sign request

        val signer = AWS4Signer()
        signer.setRegionName(awsRegion)
        signer.setServiceName("mobiletargeting")
        // Signing adds its headers to request.headers, and those headers go to synchronousApiCall
        // below; the request object itself is never sent, so the body passed there must match what
        // was signed.
        signer.sign(request, awsCredentialsProvider.credentials)

        DefaultLogger.d("PinpointRequest", "sending $json to Pinpoint")
        val pair = Utils.synchronousApiCall(
            getEndpointUrlString(awsRegion) + getResourcePath(projectId),
            Utils.HttpMethodEnum.POST,
            request.headers,
            json.toByteArray(),
            60000
        )
        return pair?.first
    }

    // worker

    @VisibleForTesting
    internal var eventList: List<AnalyticsEvent>? = null
    private var awsPinpointTask: com.obleno.core.db.internal.AwsPinpointTask? = null

    /**
     * Runs in this order: check events, get the advertising ID, build, send, then judge the reply.
     */
    override suspend fun doWork(): Result {

        val input = eventList
        // A null list covers a missing row or payload and an unreadable payload.
        if (input == null || input.isEmpty()) {
            deleteTask()
            return Result.failure()
        }

        // The advertising ID becomes the batch's user ID, so without one no batch is built.
        val adId = AdvertisementSettings.getAdvertisingIdSync()
        if (adId == null) {
            deleteTask()
            return Result.failure()
        }

        val batchItem = getBatchItem(input, adId)

        var data: String? = null
        val result: Result
        // A failed communication (an IOException, a timeout included) asks for a retry, and the
        // stored batch is kept for it. Other exceptions are logged and leave data null, so the work
        // fails.
        try {
            data = postBatch(batchItem)
        } catch (e: IOException) {
            //Failed to communicate with AWS so we try again later
            return Result.retry()
        } catch (e: Exception) {
            DefaultLogger.e("UploadWorker", e.toString())
        }

        if (data != null) {
            DefaultLogger.d("PinpointResponse", data)
            val pinpointResults = getPinpointResponse(data)
            var accepted = true
            if (pinpointResults != null) {
                // Only the first entry of results is checked, and any event status other than 202
                // fails the whole work; a reply that doesn't parse leaves accepted true.
                pinpointResults.results?.entries?.firstOrNull()?.let {
                    it.value.eventsItemResponse.forEach { entry ->
                        if (entry.value.statusCode != HttpURLConnection.HTTP_ACCEPTED) {
                            accepted = false
                        }
                    }
                }
            }

            result = if (accepted) Result.success() else Result.failure()
        } else {
            result = Result.failure()
        }
        // The batch is dropped once the work ends, sent or not.
        deleteTask()

        return result
    }

    /**
     * Tries the main process database first, then the second one; it does nothing when init loaded
     * no task row.
     */
    private fun deleteTask() {
        awsPinpointTask?.let { task -> (OblenoCoreManager.oblenoCoreDatabase ?: OblenoCoreManagerSecondProcess.oblenoCoreDatabase)?.awsPinpointTaskDao()?.delete(task) }
    }

    /**
     * The task row is kept until doWork ends without a retry. A missing ID, database, row or
     * payload leaves eventList null, and doWork then fails.
     */
    init {
        // Both fields are declared above this block, so their null initializers run first and the
        // values assigned here stick; moving this block above them would reset them to null.
        val taskUUID = inputData.getString("work_uuid")
        if (taskUUID != null) {
            val sqLiteDb = OblenoCoreManager.oblenoCoreDatabase
                ?: OblenoCoreManagerSecondProcess.oblenoCoreDatabase
            if (sqLiteDb != null) {
                val awsPinpointTask = sqLiteDb.awsPinpointTaskDao().findByUUID(taskUUID)
                if (awsPinpointTask != null) {
                    // The row is stored even when its payload is empty, so deleteTask can still
                    // remove it.
                    if (!awsPinpointTask.payload.isNullOrEmpty()) {
                        val moshi = Moshi.Builder().build()
                        // Moshi needs the element type spelled out to read a JSON array as
                        // List<AnalyticsEvent>.
                        val type = Types.newParameterizedType(
                            MutableList::class.java, AnalyticsEvent::class.java
                        )

                        eventList = try {
                            moshi.adapter<List<AnalyticsEvent>>(type).fromJson(awsPinpointTask.payload)
                        } catch (e: Exception) {
                            null
                        }
                    }

                    this.awsPinpointTask = awsPinpointTask
                }
            }
        }
    }
}
