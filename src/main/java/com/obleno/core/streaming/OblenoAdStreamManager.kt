/*
 * Plays ad-supported streams and keeps them in step with ad events. play checks a URL, optionally
 * opens a DVR session, and passes a built stream URI to playUri. Player metadata is decoded into
 * ad breaks that set currentAdId and, when a companion is flagged, trigger an HTTP companion
 * request whose result goes to listeners. A module connector registered in init handles events
 * from the current ad base manager: when an inserted ad can't play, is skipped or ends, it
 * restarts the stream from latestUri with a skip-ad parameter, clearing latestUri and currentAdId
 * first. cleanup unregisters that connector.
 */
package com.obleno.core.streaming

import android.net.Uri
import android.util.Patterns
import androidx.annotation.VisibleForTesting
import androidx.core.net.toUri
import com.ad.core.AdSDK
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adFetcher.model.Ad
import com.ad.core.module.AdBaseManagerForModules
import com.ad.core.module.ModuleConnector
import com.ad.core.module.ModuleEvent
import com.ad.core.module.ModuleManager
import com.ad.core.streaming.AdManagerStreamingSettings
import com.ad.core.streaming.AdStreamManager
import com.ad.core.streaming.DvrMetadata
import com.ad.core.utils.common.extension.addUriParameter
import com.ad.core.utils.phone.ResultIO
import com.ad.core.utils.phone.URLDataTask
import com.obleno.common.AdPlayer
import com.obleno.common.SDKError
import com.obleno.common.Utils
import com.obleno.common.analytics.AnalyticsCollector
import com.obleno.common.analytics.AnalyticsEvent
import com.obleno.common.log.DefaultLogger
import com.obleno.core.OblenoCoreManager
import com.obleno.core.streaming.internal.model.DvrSession
import com.obleno.obfuscated.analytics.AnalyticsUtil as AnalyticsUtils
import com.obleno.obfuscated.metadata.MetadataDecoder
import com.obleno.obfuscated.url.StreamUrl
import java.util.Random

/**
 * The OblenoAdStreamManager (AdSM) is the SDK service to get Obleno stream ads.
 * The OblenoAdStreamManager decodes the metadata of the stream which helps to trigger appropriate events.
 */
public class OblenoAdStreamManager(
    settings: AdManagerStreamingSettings? = null
) : AdStreamManager(settings) {

    /**
     * Maps each URL given to play(url) to the DVR session fetched for it. An entry exists only
     * after the session request has succeeded, and play(url, timestamp) needs one for the exact
     * same URL string.
     */
    private var dvrSessions = mutableMapOf<String, DvrSession>()
    /**
     * Set once in init and false when settings or its flag is null. It decides whether play, play
     * with a timestamp and onFirstChunkPlay use the DVR endpoints.
     */
    private val dvrEnabled: Boolean

    @VisibleForTesting
    internal val moduleConnector = object : ModuleConnector {
        override fun onEventReceived(event: ModuleEvent) {
            // Only handle the event if the adbaseManagerForModules of ModuleEvent is our current one
            if (currentAdBaseManager != event.adBaseManagerForModules) return

            // Only these three event types can restart the stream. Every other type returns with
            // no effect.
            when (event.type) {
                is AdEvent.Type.Other.AdAdded -> {
                    event.ad?.let {
                        // An added ad whose media file can't be played is dropped: the player is
                        // reset and the break ended before the stream resumes.
                        if (!playMediaFile(it)) {
                            player.reset()
                            adBreakFinished()
                            // Resume the latest stream with the skip-ad parameter
                            val uri = latestUri ?: return
                            // If either latestUri or currentAdId is null, the method returns after
                            // ending the break, and nothing is replayed.
                            val id = currentAdId ?: return
                            latestUri = null
                            currentAdId = null
                            playUri(uri.addUriParameter(StreamUrl.QueryParameter.SKIP_AD.rawValue, id), true)
                        }
                    }
                }
                is AdEvent.Type.State.DidSkip, is AdEvent.Type.State.NotUsed -> {
                    // During an extended ad, the player is reset and the break ended. Otherwise
                    // stop() is called instead, after the resume URI is built.
                    if(isPlayingExtendedAd) {
                        player.reset()
                        adBreakFinished()
                        // Resume the latest stream with the skip-ad parameter
                        val uri = latestUri
                        // currentAdId must be non-null here even though the URI takes the id from
                        // the event's ad.
                        if (uri  != null && currentAdId  != null) {
                            // Uses the skipped ad's own id. When the event has no ad or the ad has
                            // no id, the stream resumes from latestUri unchanged.
                            val skipExtensionUri = event.ad?.id?.let { adId ->
                                uri.addUriParameter(StreamUrl.QueryParameter.SKIP_AD.rawValue, adId)
                            } ?: uri
                            latestUri = null
                            currentAdId = null
                            playUri(skipExtensionUri, true)
                        }
                    } else {
                        // Resume the latest stream with the skip-ad parameter
                        val uri = latestUri ?: return
                        val id = currentAdId ?: return
                        val skipExtensionUri = uri.addUriParameter(StreamUrl.QueryParameter.SKIP_AD.rawValue, id)
                        stop()
                        latestUri = null
                        currentAdId = null
                        playUri(skipExtensionUri, true)
                    }
                }
                is AdEvent.Type.State.AllAdsCompleted -> {
                    // Acts only while an extended ad plays. Unlike the skip branch, it resets the
                    // player without calling adBreakFinished.
                    if(isPlayingExtendedAd) {
                        player.reset()
                        // Resume the latest stream with the skip-ad parameter
                        val uri = latestUri ?: return
                        val id = currentAdId ?: return
                        latestUri = null
                        currentAdId = null
                        val skipExtensionUri = uri.addUriParameter(StreamUrl.QueryParameter.SKIP_AD.rawValue, id)
                        playUri(skipExtensionUri, true)
                    }
                }
                else -> return
            }
        }

        override fun onReceivedAdBaseManagerForModules(adBaseManagerForModules: AdBaseManagerForModules) {
            // no-op
        }
    }

    /**
     * Registration happens at construction, which ties the connector's lifetime to cleanup rather
     * than to play.
     */
    init {
        ModuleManager.add(moduleConnector)
        dvrEnabled = settings?.dvrEnabled ?: false
    }

    /**
     * When DVR is enabled, fetches the DVR metadata of the latest stream and passes its buffer info
     * to the listeners' onDvrMetadataReceived
     */
    override fun onFirstChunkPlay() {
        if (dvrEnabled) {
            latestUri?.let {uri ->
                val dvrSessionId = uri.getQueryParameter("dvr_playback_session_id")
                val metadataUri = uri.buildUpon()
                    .clearQuery()
                    .path("metadata")
                    .appendQueryParameter("dvrinfo", "1")
                    .appendQueryParameter("type", "json")
                    .appendQueryParameter("dvr_playback_session_id", dvrSessionId)
                    .build()
                    .toString()
                // Uses a 5 second timeout. On failure, or when the payload is not a Pair,
                // dvrMetadata stays null and listeners are still called, with null buffer info.
                URLDataTask(metadataUri, timeout = 5_000).execute { _, response ->
                    val headerAndData  = (response as? ResultIO.Success)?.success as? Pair<*, *>
                    val dvrMetadata = headerAndData?.let {
                        // The first element of the response pair is parsed as the JSON body.
                        DvrMetadata.fromJson(it.first as String?)
                    }
                    // Entries whose get() returns null are skipped.
                    listenerList.forEach {
                        it.get()?.onDvrMetadataReceived(
                            this,
                            dvrMetadata?.bufferInfo
                        )
                    }
                }
            }
        }
    }

    /**
     * Holds the id of the latest ad break with a positive duration. It is set by
     * onMetadataFromPlayer and cleared by each resume in moduleConnector.
     */
    private var currentAdId: String? = null
    private val metadataDecoder = MetadataDecoder()

    /**
     * Handle the metadata coming from the stream, check if there is an ad, a companion, to make additional requests if needed.
     *
     * @param metadataList is the metadata list
     * @param timeStamp is the timestamp
     */
    override fun onMetadataFromPlayer(metadataList: List<AdPlayer.MetadataItem>, timeStamp: Long) {
        metadataDecoder.decode(metadataList) { event ->
            if (event.duration > 0.0) {
                // adBreakDetected runs before currentAdId is updated.
                adBreakDetected(event.interactiveUrl, event.adId, event.duration, timeStamp)
                currentAdId = event.adId
                if (event.hasCompanion) {
                    // A companion is requested only when a stream URI is known. With no latestUri,
                    // nothing is requested or logged.
                    latestUri?.let { uri ->
                        val myUrl = uri
                        // GDPR is read from the stream URI and left out of the request when
                        // absent. A missing listener id becomes an empty string, which
                        // requestCompanion also leaves out.
                        val gdpr = myUrl.getQueryParameter(StreamUrl.QueryParameter.GDPR.rawValue)
                        val listenerId = myUrl.getQueryParameter(StreamUrl.QueryParameter.LISTENER_ID.rawValue) ?: ""

                        // The event's zone wins when it is non-blank; otherwise the configured
                        // companionZone is used. Example: czId " " falls back to the config, and
                        // if that is also null the missing-zone branch logs.
                        val companionZone = event.czId?.let {
                            if (it.isBlank().not()) it
                            else null
                        } ?: run {
                            OblenoCoreManager.afrConfig?.companionZone
                        }

                        companionZone?.let {
                            // Without a context, no request is made and nothing is logged.
                            event.oblenoContext?.let { ctx ->
                                requestCompanion(it, ctx, listenerId, gdpr, event.adId) { result ->
                                    when (result) {
                                        is ResultIO.Success<*> -> {
                                            val companion = result.success as? Ad
                                            // Prefers the VAST wrapper URI. Otherwise the VAST
                                            // HTML is converted to a Uri, and a conversion
                                            // exception yields null.
                                            val vastUri = companion?.getVastWrapperURI()
                                                ?: companion?.getVastHTML()?.let {
                                                    try {
                                                        it.toUri()
                                                    } catch (ex: Exception) {
                                                        null
                                                    }
                                                }

                                            // Listeners are told only when a URI was found.
                                            // Failure results are dropped without notice.
                                            if (vastUri != null) {
                                                listenerList.forEach { listenerElement ->
                                                    listenerElement.get()?.let { listener ->
                                                        listener.onCompanionReceived(
                                                            this,
                                                            event.adId, companion,
                                                            vastUri,
                                                            event.clickthroughUrl
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                        else -> return@requestCompanion
                                    }
                                }
                            }
                            // Makes the outer let non-null, so the missing-zone branch runs only
                            // when no zone was found. Without it, the inner let returning null for
                            // a missing context would also trigger that branch.
                            Unit
                        } ?: run {
                            logMissingCompanionZone(event.adId, currentAdBaseManager as? AdBaseManagerForModules)
                        }
                    }
                }
            }
        }
    }

    /**
     * Always invokes callback exactly once per request path: with the first parsed Ad, a NO_ADS
     * failure or an AFR_ERROR failure.
     */
    private fun requestCompanion(
        zoneId: String,
        context: String,
        listenerId: String,
        gdpr: String?,
        adId: String?,
        callback: (ResultIO<*, *>) -> Unit
    ) {
        // With no config, the error is logged and callback receives AFR_ERROR at once, without any
        // network call.
        OblenoCoreManager.afrConfig?.let {
            var server = it.server
            // Appends a slash so server and endpoint join. Example: "host" becomes "host/" before
            // the endpoint is added. An empty server stays empty.
            if (server.isNotEmpty() && server.last() != '/') {
                server += '/'
            }

            // The random long differs on each call, so repeated requests for the same zone have
            // different query strings.
            val parameters = mutableMapOf(
                "aw_0_1st.zoneId" to zoneId,
                "aw_0_1st.context" to context,
                "aw_0_1st.cb" to Random().nextLong().toString()
            )

            if (listenerId.isNotEmpty()) {
                parameters["aw_0_awz.listenerid"] = listenerId
            }

            if (gdpr != null) {
                parameters["aw_0_req.gdpr"] = gdpr
            }

            parameters[StreamUrl.QueryParameter.SDK_VERSION.rawValue] = StreamUrl.sdkVersion

            val qs = Utils.urlQueryStringFor(parameters)

            // Protocol, server, endpoint and query string are concatenated as they are.
            val url =
                "${it.protocol.rawValue}://${server}${it.endpoint}${qs}"

            // Sends a GET with a 3 second timeout.
            URLDataTask(
                url,
                Utils.HttpMethodEnum.GET,
                null,
                null,
                3000
            ).execute { url, r ->
                when (r) {
                    is ResultIO.Success -> {
                        val pair = r.success as? Pair<String?, ByteArray?>
                        // A body present counts as a successful request. Only the first parsed ad
                        // is passed on; a VAST without ads fails with NO_ADS.
                        pair?.first?.let {
                            // Logged as a successful request before parsing, so an unparsable body
                            // still logs success yet returns NO_ADS.
                            logAfrRequest(zoneId, adId, currentAdBaseManager as? AdBaseManagerForModules)
                            // Parser exceptions are caught and treated like an empty ad list.
                            val res = runCatching { com.ad.core.vastparser.AdParser().parseString(it) }.getOrNull()?.firstOrNull()
                            callback(res?.let { ad -> ResultIO.Success(ad) } ?: ResultIO.Failure(SDKError.buildSdkError(SDKError.SDKErrorCode.NO_ADS)))
                        } ?: run {
                            logAfrRequestError(zoneId, adId, currentAdBaseManager as? AdBaseManagerForModules)
                            callback(ResultIO.Failure(SDKError.buildSdkError(SDKError.SDKErrorCode.AFR_ERROR)))
                        }
                    }
                    is ResultIO.Failure -> {
                        // The underlying error is only logged. The callback always gets a fresh
                        // AFR_ERROR.
                        val error = r.failure ?: SDKError.buildSdkError(SDKError.SDKErrorCode.AFR_ERROR)
                        DefaultLogger.e("OblenoCoreManager", "Companion download error - $url - error - $error")
                        logAfrRequestError(zoneId, adId, currentAdBaseManager as? AdBaseManagerForModules)
                        callback(ResultIO.Failure(SDKError.buildSdkError(SDKError.SDKErrorCode.AFR_ERROR)))
                    }
                }
            }
        } ?: kotlin.run {
            logAfrRequestError(zoneId, adId, currentAdBaseManager as? AdBaseManagerForModules)
            callback(ResultIO.Failure(SDKError.buildSdkError(SDKError.SDKErrorCode.AFR_ERROR)))
        }
    }

    /**
     * Play the url stream after validating it. The https scheme is used if the url starts with https, http otherwise
     *
     * @param url of the stream
     */
    public override fun play(url: String) {
        try {
            if (!Patterns.WEB_URL.matcher(url).matches() && !url.startsWith("rawresource://"))
            {
                DefaultLogger.e("OblenoSDK->AdStreamManager", "Invalid stream URL provided. The playback is aborted!")
                logInvalidStreamURL(url, "stream URL failed SDK validation", currentAdBaseManager as? AdBaseManagerForModules)
                return
            }
        } catch (e: Exception) {
            // An exception from the check is handled like a failed match, with its message as the
            // logged reason.
            DefaultLogger.e("OblenoSDK->AdStreamManager", "Invalid stream URL provided. The playback is aborted!", e)
            logInvalidStreamURL(url, e.message, currentAdBaseManager as? AdBaseManagerForModules)
            return
        }

        if (dvrEnabled) {
            val uri = Uri.parse(url)
            val dvrSessionUri = uri.buildUpon()
                .clearQuery()
                    .path("generateSDKSessionId")
                    .build()
                    .toString()
            // If the response is not a success, or the session can't be parsed from the body,
            // NO_DVR_SESSION is thrown inside the callback and nothing plays.
            URLDataTask(dvrSessionUri, timeout =  5_000).execute { _, response ->
                val result = response as? ResultIO.Success<*>
                    ?: throw SDKError.buildSdkError(SDKError.SDKErrorCode.NO_DVR_SESSION)
                (result.success as? Pair<*, *>)?.let { headerAndData ->
                    val dvrSession = DvrSession.fromJson(headerAndData.first as String?) ?: throw SDKError.buildSdkError(SDKError.SDKErrorCode.NO_DVR_SESSION)
                    // Session parameters are appended after the original query, which is kept.
                    val dvrUriBuilder = uri.buildUpon()
                    dvrSession.queryParams.entries.forEach {
                        dvrUriBuilder.appendQueryParameter(it.key, it.value)
                    }
                    val dvrUri = dvrUriBuilder.build().toString()
                    playStreamUrl(dvrUri)
                    // Stored under the URL exactly as passed in, after playback has been started.
                    dvrSessions[url] = dvrSession
                }
            }
        } else {
            playStreamUrl(url)
        }
    }

    /**
     * Play the url stream. The https scheme is used if the url starts with https, http otherwise
     *
     * @param url of the stream
     * @param timestamp to play from (only for DVR Streams)
     */
    public fun play(url: String, timestamp: Long) {
        // When DVR is off, the timestamp is ignored and the URL plays as given.
        var streamUrl = url
        if (dvrEnabled) {
            if (dvrSessions.containsKey(url).not()) throw SDKError.buildSdkError(SDKError.SDKErrorCode.NO_DVR_SESSION)
            val uriBuilder = Uri.parse(url).buildUpon()
                .appendQueryParameter("dvr_start_ts", timestamp.toString())
            dvrSessions[url]?.queryParams?.entries?.forEach {
                uriBuilder.appendQueryParameter(it.key, it.value)
            }
            streamUrl = uriBuilder.build().toString()
        }
        playStreamUrl(streamUrl)
    }

    private fun playStreamUrl(url: String) {
        val scheme = if (url.trim().startsWith("https", ignoreCase = true)) "https" else "http"
        StreamUrl.Builder().withServer(url).withScheme(scheme).build().buildUri {
            // The built URI is handed to playUri with false, unlike the resumes in
            // moduleConnector, which pass true.
            playUri(it, false)
        }
    }

    /**
     * Removes the module connector from the ModuleManager
     */
    fun cleanup() {
        // After this call, moduleConnector no longer receives events, so no resume can happen.
        ModuleManager.remove(moduleConnector)
    }

    @VisibleForTesting
    internal fun logAfrRequest(companionZoneId: String, adId: String?, abmfm: AdBaseManagerForModules?) {
        // The insertion-ordered map takes the default parameters first, so the keys set afterwards
        // override any default with the same name.
        val event = LinkedHashMap<String, Any>()
        event.putAll(AnalyticsUtils.defaultAnalyticsParams(abmfm, null, null))
        adId?.let {
            event["adId"] = it
        }
        event["companionZone"] = companionZoneId
        // Nothing is logged when AdSDK.analytics is null.
        AdSDK.analytics?.log(
            AnalyticsEvent(
            "companion-ad-afr-request",
            "ADRET",
            AnalyticsCollector.Level.INFO,
            event,
            abmfm?.analyticsLifecycle?.customData?.params?.toMap()
        )
        )
    }

    @VisibleForTesting
    internal fun logAfrRequestError(companionZoneId: String, adId: String?, abmfm: AdBaseManagerForModules?) {
        val event = LinkedHashMap<String, Any>()
        event.putAll(AnalyticsUtils.defaultAnalyticsParams(abmfm, null, null))
        adId?.let {
            event["adId"] = it
        }
        event["companionZone"] = companionZoneId
        // The error code is always AFR_ERROR, whatever caused the failure.
        event["error"] = SDKError.SDKErrorCode.AFR_ERROR.rawValue.toString()
        AdSDK.analytics?.log(
            AnalyticsEvent(
                "companion-ad-afr-request-error",
                "ADRET",
                AnalyticsCollector.Level.INFO,
                event,
                abmfm?.analyticsLifecycle?.customData?.params?.toMap()
            )
        )
    }

    @VisibleForTesting
    internal fun logInvalidStreamURL(streamUrl: String?, reason: String?, abmfm: AdBaseManagerForModules?) {
        val event = LinkedHashMap<String, Any>()
        event.putAll(AnalyticsUtils.defaultAnalyticsParams(abmfm, null, null))
        // Null values are left out because the map only holds non-null values.
        streamUrl?.let {
            event["streamURL"] = it
        }
        reason?.let {
            event["reason"] = it
        }
        AdSDK.analytics?.log(
            AnalyticsEvent(
                "ad-stream-manager-invalid-stream-url",
                "ADREN",
                AnalyticsCollector.Level.ERROR,
                event,
                abmfm?.analyticsLifecycle?.customData?.params?.toMap()
            )
        )
    }

    @VisibleForTesting
    internal fun logMissingCompanionZone(adId: String?, abmfm: AdBaseManagerForModules?) {
        // Built like the other log helpers, but with no companionZone, since this event is logged
        // precisely when no zone was found.
        val event = LinkedHashMap<String, Any>()
        event.putAll(AnalyticsUtils.defaultAnalyticsParams(abmfm, null, null))
        adId?.let {
            event["adId"] = it
        }
        AdSDK.analytics?.log(
            AnalyticsEvent(
                "ad-stream-manager-missing-companion-zone",
                "ADREN",
                AnalyticsCollector.Level.INFO,
                event,
                abmfm?.analyticsLifecycle?.customData?.params?.toMap()
            )
        )
    }
}
