/*
 * Moshi adapter for SensorDataModel, keyed by the short names x, y, z, t, b and a. fromJson
 * collects values into nullable locals and requires the first five to be present and non-null,
 * while a may be missing or null. toJson writes the six keys in the options order, so its output
 * reads back through fromJson.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SensorDataModelJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SensorDataModel>() {
    /**
     * The index in this list is what selectName returns and what the when branches 0 to 5 match
     * on.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("x", "y", "z", "t", "b",
        "a")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
        emptySet(), "x")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
        emptySet(), "t")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "b")

    /**
     * This adapter is built for the boxed Integer type rather than the primitive, so a JSON null
     * reads as null without an error.
     */
    private val integerAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "a")

    override fun fromJson(reader: JsonReader): SensorDataModel {
        var x: Double? = null
        var y: Double? = null
        var z: Double? = null
        var t: Long? = null
        var b: Boolean? = null
        var a: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    x = doubleAdapter.fromJson(reader)
                    if (x == null) {
                        throw Util.unexpectedNull("x", "x", reader)
                    }
                }

                1 -> {
                    y = doubleAdapter.fromJson(reader)
                    if (y == null) {
                        throw Util.unexpectedNull("y", "y", reader)
                    }
                }

                2 -> {
                    z = doubleAdapter.fromJson(reader)
                    if (z == null) {
                        throw Util.unexpectedNull("z", "z", reader)
                    }
                }

                3 -> {
                    t = longAdapter.fromJson(reader)
                    if (t == null) {
                        throw Util.unexpectedNull("t", "t", reader)
                    }
                }

                4 -> {
                    b = booleanAdapter.fromJson(reader)
                    if (b == null) {
                        throw Util.unexpectedNull("b", "b", reader)
                    }
                }

                5 -> {
                    // Unlike the other branches there is no null check here, and an absent key
                    // also leaves a as null.
                    a = integerAdapter.fromJson(reader)
                }

                -1 -> {
                    reader.skipName()
                    // Unknown keys are skipped together with their values, so extra fields in the
                    // input are ignored.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The elvis throws check the required fields in argument order, so an object missing both
        // y and t reports y.
        return SensorDataModel(
            x = x ?: throw Util.missingProperty("x", "x", reader),
            y = y ?: throw Util.missingProperty("y", "y", reader),
            z = z ?: throw Util.missingProperty("z", "z", reader),
            t = t ?: throw Util.missingProperty("t", "t", reader),
            b = b ?: throw Util.missingProperty("b", "b", reader),
            a = a
        )
    }

    override fun toJson(writer: JsonWriter, value_: SensorDataModel?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("x")
        doubleAdapter.toJson(writer, value_.x)
        writer.name("y")
        doubleAdapter.toJson(writer, value_.y)
        writer.name("z")
        doubleAdapter.toJson(writer, value_.z)
        writer.name("t")
        longAdapter.toJson(writer, value_.t)
        writer.name("b")
        booleanAdapter.toJson(writer, value_.b)
        writer.name("a")
        // When a is null this writes a JSON null, and whether the "a" key then appears depends on
        // the writer's serializeNulls setting.
        integerAdapter.toJson(writer, value_.a)
        writer.endObject()
    }

    override fun toString(): String {
        // 37 is the exact result length: 21 characters for "GeneratedJsonAdapter(", 15 for the
        // model name and 1 for the parenthesis.
        return buildString(37) {
            append("GeneratedJsonAdapter(").append("SensorDataModel")
            append(')')
        }
    }
}
