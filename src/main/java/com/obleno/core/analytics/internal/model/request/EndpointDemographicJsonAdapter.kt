/*
 * Turns the Demographic object into EndpointDemographic and back. fromJson collects the five
 * string keys, all optional, and fills each one it did not get from a default-constructed
 * instance. toJson always writes all five keys in the order Make, Model, Platform,
 * PlatformVersion, Locale.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class EndpointDemographicJsonAdapter(
    moshi: Moshi
) : JsonAdapter<EndpointDemographic>() {
    private val options: JsonReader.Options = JsonReader.Options.of("Make", "Model", "Platform", "PlatformVersion", "Locale")

    /**
     * One String adapter serves all five fields because they share that type; the "make" label
     * only shows up in error messages.
     */
    private val makeAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "make")

    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("EndpointDemographic").append(')')
    }

    override fun fromJson(reader: JsonReader): EndpointDemographic {
        var make: String? = null
        var model: String? = null
        var platform: String? = null
        var platformVersion: String? = null
        var locale: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Unlike the required-field adapters, there is no null check: a JSON null gives
                // null here, which then falls back to the default below just like an absent key.
                0 -> make = makeAdapter.fromJson(reader)
                1 -> model = makeAdapter.fromJson(reader)
                2 -> platform = makeAdapter.fromJson(reader)
                3 -> platformVersion = makeAdapter.fromJson(reader)
                4 -> locale = makeAdapter.fromJson(reader)
                -1 -> {
                    // Unknown keys are skipped, not treated as errors.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Absent keys keep the constructor's defaults.
        var result = EndpointDemographic()
        // The defaults come from the device doing the parsing, not from the JSON: for
        // {"Make":"X"}, make is "X", model, platform version and locale come from this device's
        // Build and Locale, and platform is "ANDROID".
        result = result.copy(
                make = make ?: result.make,
                model = model ?: result.model,
                platform = platform ?: result.platform,
                platformVersion = platformVersion ?: result.platformVersion,
                locale = locale ?: result.locale
        )
        return result
    }

    override fun toJson(writer: JsonWriter, value_: EndpointDemographic?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Make")
        makeAdapter.toJson(writer, value_.make)
        writer.name("Model")
        makeAdapter.toJson(writer, value_.model)
        writer.name("Platform")
        makeAdapter.toJson(writer, value_.platform)
        writer.name("PlatformVersion")
        makeAdapter.toJson(writer, value_.platformVersion)
        writer.name("Locale")
        makeAdapter.toJson(writer, value_.locale)
        writer.endObject()
    }
}
