package com.ad.core.streaming

import org.json.JSONException
import org.json.JSONObject

/**
 * The buffer of a DVR stream, in epoch milliseconds.
 */
data class DvrBufferInfo(val startTimestamp: Long, val endTimestamp: Long)

/**
 * The DVR metadata answer of a stream server: {"bufferInfo": {"startTimestamp": .., "endTimestamp": ..}}.
 */
class DvrMetadata(val bufferInfo: DvrBufferInfo?) {
    companion object {
        fun fromJson(json: String?): DvrMetadata? {
            json ?: return null
            return try {
                val buffer = JSONObject(json).optJSONObject("bufferInfo")
                DvrMetadata(buffer?.let { DvrBufferInfo(it.getLong("startTimestamp"), it.getLong("endTimestamp")) })
            } catch (e: JSONException) {
                null
            }
        }
    }
}
