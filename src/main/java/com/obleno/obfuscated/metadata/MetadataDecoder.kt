package com.obleno.obfuscated.metadata

import android.net.Uri
import com.obleno.common.AdPlayer

/**
 * Finds the ad-break marker in a stream's metadata: an item (ICY url, ID3 text) whose value is a
 * query string, e.g. "duration=30&adId=42&companion=1&czId=7&context=abc&clickthrough=..&interactiveUrl=..".
 * The duration is in seconds; a value without it is not a marker.
 */
class MetadataDecoder {

    data class Event(
        val duration: Double,
        val adId: String?,
        val interactiveUrl: String?,
        val hasCompanion: Boolean,
        val czId: String?,
        val oblenoContext: String?,
        val clickthroughUrl: String?
    )

    fun decode(metadataList: List<AdPlayer.MetadataItem>, callback: (Event) -> Unit) {
        metadataList.firstNotNullOfOrNull { decode(it.value) }?.let(callback)
    }

    private fun decode(value: String): Event? {
        val query = value.substringAfter('?')
        if (!query.contains('=')) return null
        val params = Uri.parse("marker://x?$query")
        val duration = params.getQueryParameter("duration")?.toDoubleOrNull() ?: return null
        return Event(
            duration = duration,
            adId = params.getQueryParameter("adId"),
            interactiveUrl = params.getQueryParameter("interactiveUrl"),
            hasCompanion = params.getQueryParameter("companion") == "1",
            czId = params.getQueryParameter("czId"),
            oblenoContext = params.getQueryParameter("context"),
            clickthroughUrl = params.getQueryParameter("clickthrough")
        )
    }
}
