/*
 * Lists the two tracking export formats. Each @Json name gives the lowercase string Moshi reads
 * and writes, which matches rawValue.
 */
package com.obleno.datacollector.config

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Export format of the tracking data.
 */
@JsonClass(generateAdapter = false)
@Keep
enum class DataFormatEnum(val rawValue: String) {
    @Json(name = "json")
    JSON("json"),

    @Json(name = "protobuf")
    PROTOBUF("protobuf")
}
