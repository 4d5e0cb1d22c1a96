/*
 * Converts DvrSession to and from a JSON object with one field, "queryParams", and hands the map
 * itself to a Moshi adapter for Map<String, String>. Reading matches each name against a prebuilt
 * options table, skips unknown names, and fails if the field is absent or null.
 */
package com.obleno.core.streaming.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.Objects

internal class DvrSessionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DvrSession>() {
    /**
     * selectName returns an index into this table, so 0 means "queryParams" and -1 means any other
     * name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("queryParams")

    private val queryParamsAdapter: JsonAdapter<Map<String, String>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java), setOf(), "queryParams")

    override fun fromJson(reader: JsonReader): DvrSession {
        reader.beginObject()
        var queryParams: Map<String, String>? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A repeated "queryParams" overwrites the earlier value, and an explicit JSON null
                // throws.
                0 -> queryParams = queryParamsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("queryParams", "queryParams", reader)

                -1 -> {
                    // Unknown fields are skipped along with their values, so
                    // {"a":1,"queryParams":{}} yields a session with an empty map.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing field throws only after the whole object has been consumed.
        return DvrSession(
            queryParams = queryParams ?: throw Util.missingProperty("queryParams", "queryParams", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: DvrSession?) {
        // Passing a null value throws, so nullable writes need the adapter's nullSafe() wrapper.
        Objects.requireNonNull(value_, "value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("queryParams")
        queryParamsAdapter.toJson(writer, value_!!.queryParams)
        writer.endObject()
    }

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("DvrSession").append(')')
    }
}
