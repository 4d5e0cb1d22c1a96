/*
 * Pre-caches remote media files into an on-disk cache capped at 30 MB with least-recently-used
 * eviction, using ExoPlayer's DownloadManager, and reports each file's progress to listeners and
 * analytics. When the object is first used it builds the cache, imports legacy action files into
 * the download index, then creates a manager that runs one download at a time. addAssetToCache
 * registers an optional per-URL listener and queues a request whose id and URI are both the URL.
 * The manager's callbacks then move each URL through queued, downloading, completed or failed,
 * notifying that URL's listeners and the global ones. getCacheDataSourceFactory exposes the same
 * cache to playback, and cleanup releases the manager and clears all listener state until reinit
 * builds a new one.
 */
package com.obleno.player

import android.net.Uri
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.obleno.common.CommonContext
import com.obleno.common.SDKError
import com.obleno.common.Utils
import com.obleno.common.analytics.AnalyticsCollector
import com.obleno.common.analytics.AnalyticsEvent
import com.obleno.common.analytics.defaultAnalyticsParams
import com.obleno.common.log.DefaultLogger
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.offline.ActionFileUpgradeUtil
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.FileDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

object CacheManager {
    /**
     * Single worker thread handed to DefaultDownloaderFactory in initDownloadManager.
     */
    private val executor = java.util.concurrent.Executors.newSingleThreadExecutor()

    /**
     * Keyed by the URL string, which is also the request id. Listeners are held weakly, so
     * registering does not keep them alive, and dispatch skips any reference whose target has been
     * collected.
     */
    internal val listeners: MutableMap<String, CopyOnWriteArrayList<WeakReference<Listener>>> = mutableMapOf()
    internal val globalListenerList = CopyOnWriteArrayList<WeakReference<Listener>>()

    // cache size is 30MB
    private const val maxCacheBytes: Long = (30 * 1024 * 1024).toLong()

    /**
     * Holds the SimpleCache files and is also where upgradeActionFile looks for legacy action
     * files.
     */
    private val downloadsDir = File(CommonContext.context.filesDir, "example_downloads")

    private var downloadManager: DownloadManager? = null
    /**
     * The same array is attached as request data to every request built in startDownload.
     */
    private val downloadData = ByteArray(1024)

    /**
     * A URL is set to false when it is queued and to true on its first downloading callback, so
     * start notifications fire once per queueing. For example, QUEUED sets false, DOWNLOADING at
     * 5% sets true and notifies, and DOWNLOADING at 40% does nothing.
     */
    private val downloadStartedMap = mutableMapOf<String, Boolean>()

    /**
     * Assigned in init before initDownloadManager runs, because the downloader factory built there
     * reads this field.
     */
    private val cache: Cache

    private val downloadListener = object : DownloadManager.Listener {

        override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
            val dUrl = download.request.uri.toString()

            when (download.state) {
                Download.STATE_DOWNLOADING -> {
                    DefaultLogger.d("STATE", "DOWNLOADING ---> uri:$dUrl, percentDownloaded: ${download.percentDownloaded}")
                    // A URL that was never seen as queued has no entry, and null == false is
                    // false, so no start is reported for it.
                    if (downloadStartedMap[dUrl] == false) {
                        downloadStartedMap[dUrl] = true
                        listeners[dUrl]?.forEach { it.get()?.onDownloadStarted(dUrl) }
                        globalListenerList.forEach { it.get()?.onDownloadStarted(dUrl) }
                        logDownloadStart(dUrl)
                    }
                }
                Download.STATE_COMPLETED -> {
                    DefaultLogger.d("STATE", "COMPLETED ---> uri:$dUrl, percentDownloaded: ${download.percentDownloaded}")
                    // Dropping the entry lets a later re-queue of the same URL report a fresh
                    // start.
                    downloadStartedMap.remove(dUrl)
                    listeners[dUrl]?.forEach { it.get()?.onDownloadCompleted(dUrl) }
                    globalListenerList.forEach { it.get()?.onDownloadCompleted(dUrl) }
                    logAssetReady(dUrl)

                }
                Download.STATE_QUEUED -> {
                    DefaultLogger.d("STATE", "QUEUING ---> uri:$dUrl, percentDownloaded: ${download.percentDownloaded}")
                    downloadStartedMap[dUrl] = false
                }
                Download.STATE_FAILED -> {
                    Log.d("STATE", "FAILED ---> uri:$dUrl, dP: ${download.percentDownloaded}")
                    // The error only carries the download's stopReason, and a new Error is built
                    // for each listener.
                    listeners[dUrl]?.forEach { it.get()?.onDownloadFailed(dUrl, Error("Stop Reason: ${download.stopReason}")) }
                    globalListenerList.forEach { it.get()?.onDownloadFailed(dUrl, Error("Stop Reason: ${download.stopReason}")) }
                    logDownloadError(dUrl)
                }
            }
        }

        override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
            // Drops the whole per-URL listener list, so those listeners get nothing if the URL is
            // added again without re-registering.
            listeners.remove(download.request.uri.toString())
        }
    }

    init {
        val databaseProvider = ExoDatabaseProvider(CommonContext.context)
        cache = SimpleCache(downloadsDir, LeastRecentlyUsedCacheEvictor(maxCacheBytes), databaseProvider)
        initDownloadManager(databaseProvider)
    }

    private fun initDownloadManager(databaseProvider: DatabaseProvider) {
        val httpDataSourceFactory = DefaultHttpDataSourceFactory(Util.getUserAgent(CommonContext.context, "ExampleSDK-PreCache"))
        // Wraps the HTTP factory so non-HTTP URIs can also be read.
        val dataSourceFactory = DefaultDataSourceFactory(CommonContext.context, httpDataSourceFactory)

        // This index is the one passed to the DownloadManager below, so upgraded legacy entries
        // become its downloads.
        val actionFileUpgradeUtil = DefaultDownloadIndex(databaseProvider)

        // Entries from "actions" are imported as new downloads, while entries from
        // "tracked_actions" are imported as already completed.
        upgradeActionFile("actions", actionFileUpgradeUtil,  /* addNewDownloadsAsCompleted= */false)
        upgradeActionFile("tracked_actions", actionFileUpgradeUtil,  /* addNewDownloadsAsCompleted= */true)

        // Downloads write into the shared cache and fetch from the upstream factory on cache
        // misses.
        val cacheDataSourceFactory = CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(dataSourceFactory)

        downloadManager = DownloadManager(CommonContext.context, actionFileUpgradeUtil, DefaultDownloaderFactory(cacheDataSourceFactory, executor))
        downloadManager?.addListener(downloadListener)
        downloadManager?.maxParallelDownloads = 1

        // Resumes a manager that starts out paused so queued requests begin without a separate
        // call.
        if (downloadManager?.downloadsPaused == true) downloadManager?.resumeDownloads()
    }

    private fun startDownload(assetUrl: String) {
        // Using the URL as both id and URI is what lets cancelDownload and cancelAllDownloads pass
        // the URL or id to removeDownload.
        val downloadRequest = DownloadRequest.Builder(assetUrl, Uri.parse(assetUrl)).setData(downloadData).build()
        downloadManager?.addDownload(downloadRequest)
    }

    private fun registerListener(assetUrl: String, listener: Listener) {
        // Creates the list on the first registration for a URL.
        if (listeners[assetUrl] == null) listeners[assetUrl] = CopyOnWriteArrayList()
        listeners[assetUrl]?.add(WeakReference(listener))
    }

    private fun logAssetReady(assetUrl: String) {
        val params = mutableMapOf<String, Any>()
        params.putAll(defaultAnalyticsParams())
        params["assetUrl"] = assetUrl

        // The MIME lookup is best effort, so any exception is swallowed and the event is still
        // logged without mimeType.
        try {
            Utils.getMimeType(CommonContext.context, Uri.parse(assetUrl))?.also { params["mimeType"] = it }
        } catch (_: Exception) {
        }
        val event = AnalyticsEvent("ad-asset-ready", "PRE-CACHE", AnalyticsCollector.Level.INFO, params)
        CommonContext.analytics?.log(event)
    }

    private fun logDownloadStart(assetUrl: String) {
        val params = mutableMapOf<String, Any>()
            .apply {
                putAll(defaultAnalyticsParams())
                put("assetUrl", assetUrl)
                try {
                    Utils.getMimeType(CommonContext.context, Uri.parse(assetUrl))?.also { this["mimeType"] = it }
                } catch (_: Exception) {
                }
            }

        val event = AnalyticsEvent(id = "ad-asset-start-download", category = "PRE-CACHE", level = AnalyticsCollector.Level.INFO, params = params)
        CommonContext.analytics?.log(event)
    }

    private fun logDownloadError(assetUrl: String) {
        val params = mutableMapOf<String, Any>()
            .apply {
                putAll(defaultAnalyticsParams())
                put("assetUrl", assetUrl)
                put("error", SDKError.SDKErrorCode.PRE_CACHE_DOWNLOAD_FAILED.rawValue.toString())
                try {
                    Utils.getMimeType(CommonContext.context, Uri.parse(assetUrl))?.also { this["mimeType"] = it }
                } catch (_: Exception) {
                }
            }

        val event = AnalyticsEvent(id = "ad-asset-download-error", category = "PRE-CACHE", level = AnalyticsCollector.Level.ERROR, params = params)
        CommonContext.analytics?.log(event)
    }

    private fun pruneGlobalListeners() {
        // CopyOnWriteArrayList iterates over a snapshot, so removing entries inside forEach does
        // not throw ConcurrentModificationException.
        globalListenerList.forEach {
            if (it.get() == null) globalListenerList.remove(it)
        }
    }

    fun addGlobalListener(listener: Listener) {
        pruneGlobalListeners()

        globalListenerList.forEach {
            // The duplicate check compares live targets with equals, so adding an equal listener
            // twice stores it once.
            if (it.get() == listener) return
        }

        globalListenerList.add(WeakReference(listener))
    }

    private fun upgradeActionFile(fileName: String, actionFileUpgradeUtil: DefaultDownloadIndex, addNewDownloadsAsCompleted: Boolean) {
        try {
            // Failed files are deleted. An IOException is only logged, so a bad legacy file does
            // not stop the manager from being created.
            ActionFileUpgradeUtil.upgradeAndDelete(File(downloadsDir, fileName), /* downloadIdProvider= */null, actionFileUpgradeUtil, /* deleteOnFailure= */true, addNewDownloadsAsCompleted)
        } catch (e: IOException) {
            com.google.android.exoplayer2.util.Log.e("CacheManager", "Failed to upgrade action file: $fileName", e)
        }
    }

    fun removeGlobalListener(listener: Listener) {
        pruneGlobalListeners()

        globalListenerList.forEach {
            if (it.get() == listener) globalListenerList.remove(it)
        }
    }

    /**
     * No cache write sink factory is passed (the fourth argument is null), so bytes fetched from
     * upstream during playback are read through but not added to the cache.
     */
    fun getCacheDataSourceFactory(upstreamFactory: DefaultHttpDataSourceFactory): CacheDataSourceFactory {
        // flags = 1: block on cache
        return CacheDataSourceFactory(cache, upstreamFactory, FileDataSourceFactory(), null, 1, null)
    }

    interface Listener {
        fun onDownloadCompleted(assetUri: String)
        fun onDownloadStarted(assetUri: String)
        fun onDownloadFailed(assetUri: String, error: Error)
    }

    // Public API

    fun addAssetToCache(assetUri: String, listener: Listener? = null) {
        // The listener is registered before the request is queued so it is in place for the first
        // state callback.
        listener?.also { registerListener(assetUri, it) }
        startDownload(assetUri)
    }

    fun cancelDownload(assetUri: String) {
        downloadManager?.currentDownloads?.forEach {
            if (it?.request?.uri.toString() == assetUri) {
                // Only unfinished downloads are removed: at percentDownloaded 100f the entry is
                // left alone. removeDownload takes an id, which equals the URL for requests built
                // in startDownload.
                if (it.percentDownloaded < 100f) downloadManager?.removeDownload(assetUri)
            }
        }
    }

    fun cancelAllDownloads() {
        downloadManager?.currentDownloads?.forEach {
            // Passes the request id, which cancelDownload compares with the URI. The two match for
            // requests from startDownload, and downloads already at 100% stay.
            cancelDownload(it.request.id)
            Log.d("CacheManager", "REMOVE download:${it.request.uri} - ${it.percentDownloaded}")
        }
    }

    fun removeAssetFromCache(assetUri: String) {
        // Removes cached bytes under the cache key equal to the URL string. The URL's listener
        // list is emptied but stays in the map.
        cache.removeResource(assetUri)
        listeners[assetUri]?.clear()
    }

    @VisibleForTesting
    internal fun reinit() {
        // Keeps the existing cache and builds a fresh manager on a new database provider.
        cleanup()
        initDownloadManager(ExoDatabaseProvider(CommonContext.context))
    }

    fun cleanup() {
        // The cache is not released, so getCacheDataSourceFactory keeps working. Until reinit
        // runs, downloadManager is null and addAssetToCache or cancel calls have no effect.
        listeners.clear()

        downloadManager?.release()
        downloadManager = null

        downloadStartedMap.clear()
        globalListenerList.clear()
    }

    fun removeListener(assertUri: String, listener: Listener) {
        val list = listeners[assertUri]
        list?.forEach {
            // Removes only entries whose live target equals the listener. Other listeners for the
            // URL, and the map entry itself, remain.
            if (it.get() == listener) list.remove(it)
        }
    }
}
