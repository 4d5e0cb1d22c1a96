/*
 * Runs Utils.synchronousApiCall on a cached thread pool shared by all tasks, maps any exception to
 * an SDKError code and posts the outcome to the main looper. Cancelling does not stop the call; it
 * only suppresses the callback.
 */
package com.ad.core.utils.phone

import android.os.Handler
import android.os.Looper
import com.obleno.common.SDKError
import com.obleno.common.Utils
import com.obleno.common.exceptions.Not2xxHTTPStatusCodeException
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.Executors

/**
 * One HTTP call made off the main thread. The callback runs on the main thread with
 * Success(Pair(body, headers)) or Failure(SDKError), unless the task was cancelled first.
 */
class URLDataTask(
    val url: String,
    val method: Utils.HttpMethodEnum = Utils.HttpMethodEnum.GET,
    val headers: Map<String, String>? = null,
    val body: ByteArray? = null,
    val timeout: Int = 10_000
) {
    /**
     * Volatile because cancel may run on any thread, while the check runs on the main thread.
     */
    @Volatile
    private var cancelled = false

    fun execute(callback: (URLDataTask, ResultIO<*, *>) -> Unit) {
        // Created on the calling thread but bound to the main looper, so the callback runs on the
        // main thread wherever execute is called.
        val mainHandler = Handler(Looper.getMainLooper())
        executor.execute {
            val result: ResultIO<*, *> = try {
                // A null answer from the call counts as a malformed url.
                Utils.synchronousApiCall(url, method, headers, body, timeout)
                    ?.let { ResultIO.Success(it) }
                    ?: ResultIO.Failure(SDKError.buildSdkError(SDKError.SDKErrorCode.MALFORMED_URL))
            } catch (e: Exception) {
                ResultIO.Failure(SDKError.buildSdkError(errorCodeFor(e), e))
            }
            mainHandler.post {
                // cancelled is read right before the callback, so a cancel that comes before this
                // point drops the result.
                if (!cancelled) callback(this, result)
            }
        }
    }

    fun cancel() {
        cancelled = true
    }

    /**
     * A 403 has its own code and any other non-2xx status shares one; unlisted exceptions count as
     * bad data from the remote.
     */
    private fun errorCodeFor(e: Exception) = when (e) {
        is SocketTimeoutException -> SDKError.SDKErrorCode.REQUEST_TIMEOUT
        is UnknownHostException -> SDKError.SDKErrorCode.UNKNOWN_HOST
        is MalformedURLException -> SDKError.SDKErrorCode.MALFORMED_URL
        is Not2xxHTTPStatusCodeException ->
            if (e.httpStatusCode == 403) SDKError.SDKErrorCode.RESPONSE_403_FORBIDDEN
            else SDKError.SDKErrorCode.RESPONSE_HTTP_STATUS_CODE_NOT_HANDLED
        else -> SDKError.SDKErrorCode.BAD_DATA_FROM_REMOTE
    }

    private companion object {
        /**
         * Shared by all tasks; a cached pool creates threads as needed, so calls run concurrently.
         */
        val executor = Executors.newCachedThreadPool()
    }
}
