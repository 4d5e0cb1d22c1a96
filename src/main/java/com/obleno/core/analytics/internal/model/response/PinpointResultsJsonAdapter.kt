/*
 * Converts between Moshi JSON objects with a "Results" key and PinpointResults values. Reading
 * walks the object's keys, passes the "Results" value to a nested map adapter and skips every
 * other key. Writing emits only that one key through the same map adapter.
 */
package com.obleno.core.analytics.internal.model.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class PinpointResultsJsonAdapter(moshi: Moshi) : JsonAdapter<PinpointResults>() {
    /**
     * selectName returns index 0 here for "Results" and -1 for any key not in this list.
     */
    private val options = JsonReader.Options.of("Results")

    private val resultsAdapter = moshi.adapter<Map<String, PinpointResponse>>(
        Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            PinpointResponse::class.java
        ), emptySet(), "results"
    )

        override fun fromJson(reader: JsonReader): PinpointResults {
        var results: Map<String, PinpointResponse>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 ->
                results = resultsAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "results",
                        "Results",
                        reader
                    )
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing "Results" key fails here. A present but null value has already failed while it
        // was read.
        return PinpointResults(results ?: throw Util.missingProperty(
            "results",
            "Results",
            reader
        )
        )
    }

    @Throws(java.io.IOException::class)
    override fun toJson(writer: JsonWriter, value_: PinpointResults?) {
        // A null value is rejected rather than written as JSON null, so callers wanting null
        // output must wrap the adapter.
        if (value_ == null) {
            throw kotlin.NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Results")
        resultsAdapter.toJson(writer, value_.results)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(PinpointResults)"
}
