package com.obleno.core.streaming.internal.model

import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

@JsonClass(generateAdapter = true)
internal data class DvrSession(
    val queryParams: Map<String, String>
) {
    companion object {
        fun fromJson(json: String?) : DvrSession? {
            try {
                val moshi = Moshi.Builder().build()
                val dvrClipAdapter = moshi.adapter(DvrSession::class.java)
                // Returns null for malformed or mistyped JSON, for a null string, and for a
                // literal JSON null.
                return json?.let { dvrClipAdapter.fromJson(it) }
            } catch ( e: Exception) {
                return null
            }
        }
    }
}
