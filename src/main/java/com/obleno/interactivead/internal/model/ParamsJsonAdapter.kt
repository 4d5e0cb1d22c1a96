/*
 * Reads and writes the bare Params base type as an empty JSON object, with no knowledge of any
 * subclass fields.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ParamsJsonAdapter(moshi: Moshi) : JsonAdapter<Params>() {

    /**
     * With an empty options table, every name yields -1 and is skipped along with its value.
     */
    private val options: JsonReader.Options = JsonReader.Options.of()

    override fun fromJson(reader: JsonReader): Params {
        reader.beginObject()
        while (reader.hasNext()) {
            if (reader.selectName(options) == -1) {
                reader.skipName()
                reader.skipValue()
            }
        }
        reader.endObject()
        // The result is always a plain Params, even when the JSON held fields of a subclass.
        return Params()
    }

    override fun toJson(writer: JsonWriter, value_: Params?) {
        if (value_ == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        // Always writes an empty object {}, so subclass data passed in as Params is not written.
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(Params)"
    }
}
