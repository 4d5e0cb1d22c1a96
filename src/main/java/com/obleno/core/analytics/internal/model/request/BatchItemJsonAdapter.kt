/*
 * Reads and writes the request body object, whose one "BatchItem" key holds a map from endpoint id
 * to EventsBatch. fromJson walks the object's keys and hands the map to a nested map adapter,
 * which decodes each value as an EventsBatch. It builds BatchItem only after endObject. toJson
 * writes the same single key back.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class BatchItemJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BatchItem>() {
    private val options: JsonReader.Options = JsonReader.Options.of("BatchItem")

    /**
     * Created once per adapter from the Moshi instance; the "batchItem" argument only names the
     * field in lookup errors.
     */
    private val batchItemAdapter: JsonAdapter<Map<String, EventsBatch>> = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, EventsBatch::class.java),
        emptySet(), "batchItem")

    /**
     * The capacity 31 is the exact length of the text built: 21 for the prefix, 9 for the name and
     * 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("BatchItem").append(')')
    }

    override fun fromJson(reader: JsonReader): BatchItem {
        var batchItem: Map<String, EventsBatch>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null throws here at once, while an absent key is caught only after the
                // loop, so both cases fail but with different messages.
                0 -> batchItem = batchItemAdapter.fromJson(reader) ?: throw Util.unexpectedNull("batchItem",
                        "BatchItem", reader)
                -1 -> {
                    // Unknown keys are skipped, not treated as errors.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return BatchItem(
                batchItem = batchItem ?: throw Util.missingProperty("batchItem", "BatchItem", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: BatchItem?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("BatchItem")
        batchItemAdapter.toJson(writer, value_.batchItem)
        writer.endObject()
    }
}
