/*
 * Builds a VAST ad request for an ad server. Builder collects options through chained with-calls.
 * build then checks that zones and a server are set, assembles the URL with AdRequestUrlBuilder
 * and appends any custom parameter. It stores the URI and nonce handler on a new OblenoAdRequest,
 * logs a creation event and passes the request to the completion callback. A failed check is
 * logged as an error event and then thrown.
 */
package com.obleno.core.adFetcher

import com.ad.core.AdSDK
import com.ad.core.adFetcher.AdRequest
import com.ad.core.palSdk.PalNonceHandlerInterface
import com.ad.core.utils.common.extension.appendString
import com.obleno.common.SDKError
import com.obleno.common.SDKError.SDKErrorCode
import com.obleno.common.analytics.AnalyticsCollector
import com.obleno.common.analytics.AnalyticsCustomData
import com.obleno.common.analytics.AnalyticsEvent
import com.obleno.common.analytics.AnalyticsLifecycle
import com.obleno.obfuscated.analytics.AnalyticsUtil as DefaultAnalyticsParams
import com.obleno.obfuscated.request.url.AdRequestUrlBuilder

/**
 * Private constructor: instances come only from Builder.build, which passes the builder's
 * analytics custom data to the base request.
 */
class OblenoAdRequest private constructor(analyticsCustomDataOrNull: AnalyticsCustomData?) : AdRequest(analyticsCustomDataOrNull) {

    /**
     * rawValue becomes the URL scheme.
     */
    enum class HttpProtocol(val rawValue: String) {
        HTTP("http"),
        HTTPS("https")
    }

    /**
     * rawValue becomes a path segment, so V41 yields the path vast/4.1/request/.
     */
    enum class VastVersion(val rawValue: String) {
        V40("4.0"),
        V41("4.1"),
        V42("4.2")
    }

    class Builder() {

        /**
         * These defaults apply when the matching with-call is never made: plain HTTP and VAST 4.0.
         */
        var httpProtocol: HttpProtocol = HttpProtocol.HTTP
            private set
        var vastVersion: VastVersion = VastVersion.V40
            private set
        var server: String? = null
            private set
        var zones: Set<OblenoAdZone>? = null
            private set
        var zoneAlias: String? = null
            private set
        var companionZones: String? = null
            private set
        var tagsArray: String? = null
            private set
        var referrer: String? = null
            private set
        var customParam: String? = null
            private set
        var analyticsCustomData: AnalyticsCustomData? = null
            private set

        var palNonceHandler: PalNonceHandlerInterface? = null
            private set

        /**
         * Logs an error-level event carrying the error code and, when present, the server and
         * lifecycle id, plus the lifecycle's custom data params; nothing is logged when
         * AdSDK.analytics is null.
         */
        private fun reportError(errorCode: SDKErrorCode, server:String?, adsLifecycle: AnalyticsLifecycle?) {
            AdSDK.analytics?.log(
                    AnalyticsEvent(
                            "motion-activity-not-authorised",
                            "INTEGRATION",
                            AnalyticsCollector.Level.ERROR,
                            (DefaultAnalyticsParams.defaultAnalyticsParams(null, null, null) +
                                    listOfNotNull(
                                            "error" to errorCode.rawValue.toString(),
                                            server?.let { "adServer" to it },
                                            adsLifecycle?.let { "adsLifecycleId" to it.id },
                                    )
                                    ).toMutableMap(),
                            adsLifecycle?.customData?.params?.toMap()
                    )
            )
        }


        /**
         * Every with-method sets one field and returns this builder, so calls can be chained in
         * any order before build; a later call to the same method overwrites the earlier value.
         */
        fun withAnalyticsCustomData(analyticsCustomData: AnalyticsCustomData?) =
                apply { this.analyticsCustomData = analyticsCustomData }

        fun withCompanionZones(companionZones: String?) =
                apply { this.companionZones = companionZones }

        fun withCustomParameter(customParam: String) =
                apply { this.customParam = customParam }

        fun withHttpProtocol(httpProtocol: HttpProtocol) =
                apply { this.httpProtocol = httpProtocol }

        fun withNonceHandler(palNonceHandler: PalNonceHandlerInterface) =
                apply { this.palNonceHandler = palNonceHandler }

        fun withReferrer(referrer: String?) =
                apply { this.referrer = referrer }

        fun withServer(server: String) =
                apply { this.server = server }

        fun withTagsArray(tagsArray: String?) =
                apply { this.tagsArray = tagsArray }

        fun withVastVersion(vastVersion: VastVersion) =
                apply { this.vastVersion = vastVersion }

        fun withZoneAlias(zoneAlias: String?) =
                apply { this.zoneAlias = zoneAlias }

        fun withZones(zones: Set<OblenoAdZone>) =
                apply { this.zones = zones }

        fun build(completionBlock: (OblenoAdRequest) -> Unit) {
            // Created before the checks so that its analytics lifecycle can be attached to any
            // error event.
            val oblenoAdRequest = OblenoAdRequest(analyticsCustomData)

            // Local copies let the compiler smart-cast the checked values to non-null for the URL
            // builder. Zones are checked first, so with both missing only MISSING_ZONE_ID is
            // reported and thrown.
            val zones = this.zones
            if (zones.isNullOrEmpty()) {
                reportError(SDKErrorCode.MISSING_ZONE_ID, server, oblenoAdRequest.analyticsLifecycle)
                throw SDKError.buildSdkError(SDKErrorCode.MISSING_ZONE_ID)
            }

            val server = this.server
            if (server == null) {
                reportError(SDKErrorCode.MISSING_AD_SERVER, server, oblenoAdRequest.analyticsLifecycle)
                throw SDKError.buildSdkError(SDKErrorCode.MISSING_AD_SERVER)
            }

            val path = "vast/${this.vastVersion.rawValue}/request/"
            // The nonce is requested once here, while the URL is built; without a handler, null is
            // passed.
            AdRequestUrlBuilder()
                    .withScheme(httpProtocol.rawValue)
                    .withServer(server)
                    .withZoneAlias(zoneAlias)
                    .withZones(zones)
                    .withCompanionZones(companionZones)
                    .withReferrer(referrer)
                    .withTagsArray(tagsArray)
                    .withPath(path)
                    .withPalNonce(palNonceHandler?.getNonce())
                    .build()
                    .buildUri { initialUri ->
                        val customParam = customParam
                        // A null or empty custom parameter leaves the URI unchanged.
                        val customParamUri = when {
                            customParam.isNullOrEmpty() -> initialUri
                            else -> {
                                // Prefixes an ampersand only when it is missing: foo=1 becomes
                                // &foo=1, while &foo=1 is kept as is.
                                val customParamUri = if (customParam.startsWith("&")) customParam else "&$customParam"
                                // If appending yields null, the URI without the parameter is used.
                                initialUri.appendString(customParamUri) ?: initialUri
                            }
                        }

                        oblenoAdRequest.uri = customParamUri
                        // The handler is kept on the request alongside the nonce already placed in
                        // the URI.
                        oblenoAdRequest.palNonceHandler = palNonceHandler

                        // The success event reports the server and lifecycle id when present,
                        // using the same field names as reportError.
                        AdSDK.analytics?.log(
                                AnalyticsEvent(
                                        "ad-request-create-ok",
                                        "ADRET",
                                        AnalyticsCollector.Level.INFO,
                                        (DefaultAnalyticsParams.defaultAnalyticsParams(null, null, null) +
                                                listOfNotNull(
                                                        this.server?.let { "adServer" to it },
                                                        oblenoAdRequest.analyticsLifecycle?.let { "adsLifecycleId" to it.id },
                                                )).toMutableMap(),
                                        oblenoAdRequest.analyticsLifecycle?.customData?.params?.toMap()
                                )
                        )

                        // The request reaches the caller only through this callback; build itself
                        // returns nothing.
                        completionBlock.invoke(oblenoAdRequest)
                    }
        }

        override fun toString(): String {
            return "OblenoAdRequest.Builder( httpProtocol = ${httpProtocol.rawValue}, server = $server, zones = $zones, " +
                    "vastVersion = ${vastVersion.rawValue}, zoneAlias = $zoneAlias, companionZones = $companionZones, " +
                    "tagsArray = $tagsArray, referrer = $referrer, analyticsCustomData = $analyticsCustomData," +
                    " palNonceHandler = $palNonceHandler )"
        }
    }
}
