/*
 * Profile settings: enabled flag and data format, defaulting to false and JSON.
 */
package com.obleno.datacollector.config

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class ConfigProfile(
    public val enabled: Boolean = false,
    public val dataFormat: DataFormatEnum = DataFormatEnum.JSON,
)
