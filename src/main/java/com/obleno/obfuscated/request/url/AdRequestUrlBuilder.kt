/*
 * AdRequestUrlBuilder collects settings through chained with… calls. build() wraps the builder
 * itself, so later with… calls still change what a built AdRequestUrl produces. buildUri assembles
 * the uri and passes it to the callback at once, on the calling thread.
 */
package com.obleno.obfuscated.request.url

import android.net.Uri
import com.obleno.core.adFetcher.OblenoAdZone

/**
 * Builds a VAST ad request url: scheme://server/path?aw_0_1st.zoneid=..&aw_0_1st.zonealias=..
 */
class AdRequestUrlBuilder {
    private var scheme = "http"
    private var server = ""
    private var zoneAlias: String? = null
    private var zones: Set<OblenoAdZone> = emptySet()
    private var companionZones: String? = null
    private var referrer: String? = null
    private var tagsArray: String? = null
    private var path = ""
    private var palNonce: String? = null

    fun withScheme(scheme: String) = apply { this.scheme = scheme }
    fun withServer(server: String) = apply { this.server = server }
    fun withZoneAlias(zoneAlias: String?) = apply { this.zoneAlias = zoneAlias }
    fun withZones(zones: Set<OblenoAdZone>) = apply { this.zones = zones }
    fun withCompanionZones(companionZones: String?) = apply { this.companionZones = companionZones }
    fun withReferrer(referrer: String?) = apply { this.referrer = referrer }
    fun withTagsArray(tagsArray: String?) = apply { this.tagsArray = tagsArray }
    fun withPath(path: String) = apply { this.path = path }
    fun withPalNonce(palNonce: String?) = apply { this.palNonce = palNonce }

    fun build() = AdRequestUrl(this)

    class AdRequestUrl internal constructor(private val builder: AdRequestUrlBuilder) {
        fun buildUri(callback: (Uri) -> Unit) = with(builder) {
            // The server is set as an already encoded authority with any trailing slashes removed,
            // and the path is appended without escaping.
            val uri = Uri.Builder().scheme(scheme).encodedAuthority(server.trimEnd('/')).appendEncodedPath(path)
            // Each zone as id:maxAds:maxDuration, the optional parts left empty.
            uri.appendQueryParameter("aw_0_1st.zoneid", zones.joinToString(",") {
                // For example, zone "12" with maxAds 2 and no maxDuration gives "12:2:", which is
                // trimmed to "12:2". With only maxDuration 30 it gives "12::30", and with neither
                // it gives "12". With no zones, the parameter is still sent, empty.
                listOf(it.zoneId, it.maxAds?.toString() ?: "", it.maxDuration?.toString() ?: "").joinToString(":").trimEnd(':')
            })
            zoneAlias?.let { uri.appendQueryParameter("aw_0_1st.zonealias", it) }
            companionZones?.let { uri.appendQueryParameter("aw_0_1st.companionzones", it) }
            referrer?.let { uri.appendQueryParameter("aw_0_1st.referrer", it) }
            tagsArray?.let { uri.appendQueryParameter("aw_0_1st.tags", it) }
            palNonce?.let { uri.appendQueryParameter("aw_0_1st.palnonce", it) }
            callback(uri.build())
        }
    }
}
