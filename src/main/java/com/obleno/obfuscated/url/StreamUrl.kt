package com.obleno.obfuscated.url

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.ad.core.AdvertisementSettings
import com.ad.core.utils.common.extension.addUriParameter
import com.obleno.common.Utils
import com.obleno.core.OblenoCoreManager

/**
 * A stream url with the listener's parameters: listener id (the advertising id, when the user
 * allows it), GDPR consent and SDK version. The id is read off the main thread; buildUri calls back
 * on the main thread.
 */
class StreamUrl private constructor(private val server: String, private val scheme: String) {

    enum class QueryParameter(val rawValue: String) {
        SKIP_AD("aw_0_req.skipAd"),
        GDPR("aw_0_req.gdpr"),
        LISTENER_ID("aw_0_awz.listenerid"),
        SDK_VERSION("aw_0_req.sdkVersion")
    }

    class Builder {
        private var server = ""
        private var scheme = "http"

        fun withServer(server: String) = apply { this.server = server.trim() }

        fun withScheme(scheme: String) = apply { this.scheme = scheme }

        fun build() = StreamUrl(server, scheme)
    }

    fun buildUri(callback: (Uri) -> Unit) {
        val handler = Handler(Looper.getMainLooper())
        Thread {
            val listenerId = AdvertisementSettings.getAdvertisingIdSync()
            handler.post { callback(uriWith(listenerId)) }
        }.start()
    }

    private fun uriWith(listenerId: String?): Uri {
        // A url given without a scheme gets the builder's one.
        var uri = Uri.parse(if (server.contains("://")) server else "$scheme://$server")
        listenerId?.let { uri = uri.addUriParameter(QueryParameter.LISTENER_ID.rawValue, it) }
        OblenoCoreManager.gdprConsent.stringValue()?.let { uri = uri.addUriParameter(QueryParameter.GDPR.rawValue, it) }
        return uri.addUriParameter(QueryParameter.SDK_VERSION.rawValue, sdkVersion)
    }

    companion object {
        val sdkVersion: String = Utils.defaultSDKVersion
    }
}
