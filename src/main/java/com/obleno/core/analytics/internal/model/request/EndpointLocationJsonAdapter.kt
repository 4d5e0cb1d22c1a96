/*
 * Reads and writes the Location object, which has one optional Country key. When the key is absent
 * or null, fromJson takes the country from a default instance, that is, from the default locale of
 * the device doing the parsing. toJson always writes the key.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class EndpointLocationJsonAdapter(
    moshi: Moshi
) : JsonAdapter<EndpointLocation>() {
    private val options: JsonReader.Options = JsonReader.Options.of("Country")

    private val countryAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "country")

    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("EndpointLocation").append(')')
    }

    override fun fromJson(reader: JsonReader): EndpointLocation {
        var country: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // There is no null check, so "Country": null yields null here and then the locale
                // default below.
                0 -> country = countryAdapter.fromJson(reader)
                -1 -> {
                    // Unknown keys are skipped, not treated as errors.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Absent keys keep the constructor's defaults.
        var result = EndpointLocation()
        // For example, {} on a device whose default locale is en_US yields country "US", while
        // {"Country":"FR"} keeps "FR".
        result = result.copy(
                country = country ?: result.country
        )
        return result
    }

    override fun toJson(writer: JsonWriter, value_: EndpointLocation?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Country")
        countryAdapter.toJson(writer, value_.country)
        writer.endObject()
    }
}
