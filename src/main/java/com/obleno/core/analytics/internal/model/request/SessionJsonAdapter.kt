/*
 * Reads and writes the Session object, where only Id is required and Duration, StartTimestamp and
 * StopTimestamp may be missing or null. fromJson leaves any optional field it does not see as null
 * and builds Session after endObject. toJson writes all four keys in fixed order.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class SessionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Session>() {
    private val options: JsonReader.Options = JsonReader.Options.of("Id", "Duration", "StartTimestamp", "StopTimestamp")

    private val idAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "id")

    /**
     * javaObjectType asks for the boxed Long adapter, which accepts a JSON null and returns null,
     * matching the nullable duration.
     */
    private val durationAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
        emptySet(), "duration")

    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("Session").append(')')
    }

    override fun fromJson(reader: JsonReader): Session {
        var id: String? = null
        var duration: Long? = null
        var startTimestamp: String? = null
        var stopTimestamp: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> id = idAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id",
                        "Id", reader)
                1 -> duration = durationAdapter.fromJson(reader)
                // The timestamps reuse the Id string adapter but skip the null check, so
                // "StartTimestamp": null and an absent key both end up as null.
                2 -> startTimestamp = idAdapter.fromJson(reader)
                3 -> stopTimestamp = idAdapter.fromJson(reader)
                -1 -> {
                    // Unknown keys are skipped, not treated as errors.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Session(
                id = id ?: throw Util.missingProperty("id", "Id", reader),
                duration = duration,
                startTimestamp = startTimestamp,
                stopTimestamp = stopTimestamp
        )
    }

    override fun toJson(writer: JsonWriter, value_: Session?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Id")
        idAdapter.toJson(writer, value_.id)
        writer.name("Duration")
        // With Moshi's default writer settings, a null value drops the name before it, so a
        // session with a null duration is written without Duration; a writer set to serialize
        // nulls writes "Duration": null instead.
        durationAdapter.toJson(writer, value_.duration)
        writer.name("StartTimestamp")
        idAdapter.toJson(writer, value_.startTimestamp)
        writer.name("StopTimestamp")
        idAdapter.toJson(writer, value_.stopTimestamp)
        writer.endObject()
    }
}
