package com.obleno.core.streaming.internal.model

import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import java.io.IOException

@JsonClass(generateAdapter = true)
internal data class DvrSession(
    val queryParams: Map<String, String>
) {
    companion object {
        fun fromJson(json: String) : DvrSession? {
            try {
                val moshi = Moshi.Builder().build()
                val dvrClipAdapter = moshi.adapter(DvrSession::class.java)
                // Returns null for malformed JSON, which Moshi raises as an IOException, and for a
                // literal JSON null.
                return dvrClipAdapter.fromJson(json)
            } catch ( e: IOException) {
                return null
            }
        }
    }
}
