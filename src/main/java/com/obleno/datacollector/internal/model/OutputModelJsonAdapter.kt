/*
 * Converts OutputModel to and from a JSON object with keys "level" and "jackPlugged" using Moshi.
 * fromJson walks the object, routing each known key by its index in options to a double or boolean
 * adapter and skipping unknown keys. It constructs the model only after both keys have been seen.
 * toJson writes both keys in fixed order.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress(
    "DEPRECATION",
    "UnusedImport",
    "RedundantVisibilityModifier",
    "UNUSED_PARAMETER",
    "ClassName",
    "REDUNDANT_PROJECTION",
    "MemberVisibilityCanBePrivate",
    "PLATFORM_CLASS_MAPPED_TO_KOTLIN",
)
public class OutputModelJsonAdapter(
    moshi: Moshi
) : JsonAdapter<OutputModel>() {
    /**
     * Index 0 is level and 1 is jackPlugged, matching the when branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("level", "jackPlugged")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(),
        "level")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "jackPlugged")

    /**
     * For example, {"level":0.5} ends the loop with jackPlugged still null, so missingProperty is
     * thrown for "jackPlugged".
     */
    public override fun fromJson(reader: JsonReader): OutputModel {
        var level: Double? = null
        var jackPlugged: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null throws unexpectedNull instead of being stored; a repeated key
                // overwrites the earlier value.
                0 -> level = doubleAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("level", "level", reader)
                1 -> jackPlugged = booleanAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("jackPlugged", "jackPlugged", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both the name and its value keeps the reader aligned on the next
                    // key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Checked in order, so when both keys are absent, level is reported.
        return OutputModel(level = level ?: throw Util.missingProperty("level", "level",
            reader), jackPlugged = jackPlugged ?: throw Util.missingProperty("jackPlugged",
            "jackPlugged", reader))
    }

    /**
     * Null is rejected here; wrap with nullSafe to write JSON null.
     */
    public override fun toJson(writer: JsonWriter, value: OutputModel?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("level")
        doubleAdapter.toJson(writer, value.level)
        writer.name("jackPlugged")
        booleanAdapter.toJson(writer, value.jackPlugged)
        writer.endObject()
    }

    public override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("OutputModel").append(')')
    }
}
