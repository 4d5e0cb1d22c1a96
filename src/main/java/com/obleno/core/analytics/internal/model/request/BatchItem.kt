package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The PutEvents request body: one EventsBatch per endpoint id.
 */
@JsonClass(generateAdapter = true)
internal data class BatchItem(
    @Json(name = "BatchItem")
    val batchItem: Map<String, EventsBatch>)
