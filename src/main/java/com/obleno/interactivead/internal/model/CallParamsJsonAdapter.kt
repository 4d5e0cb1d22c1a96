/*
 * Converts CallParams to and from a JSON object with the keys number and directCall, using
 * per-field Moshi adapters created once in the constructor. fromJson reads keys in any order,
 * skips unknown keys and records in mask0 whether directCall appeared. It then builds the result
 * either with the plain constructor or with a Kotlin defaults constructor that is found by
 * reflection and cached in constructorRef. toJson always writes both keys and rejects a null
 * value.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class CallParamsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CallParams>() {
    /**
     * Index order matters, because selectName returns 0 for number and 1 for directCall, and the
     * when branches in fromJson depend on those indices.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("number", "directCall")

    private val numberAdapter: JsonAdapter<String> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "number",
        )

    private val directCallAdapter: JsonAdapter<Boolean> =
        moshi.adapter(
            Boolean::class.java,
            emptySet(),
            "directCall",
        )

    @Volatile
    private var constructorRef: Constructor<CallParams>? = null

    override fun fromJson(reader: JsonReader): CallParams {
        var number: String? = null
        var directCall = false
        // All bits start set, and reading directCall clears bit 1. number never clears a bit
        // because it has no default and must be present in every case.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 ->
                    number =
                        numberAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "number",
                                "number",
                                reader,
                            )
                1 -> {
                    directCall =
                        directCallAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "directCall",
                                "directCall",
                                reader,
                            )
                    // 0xfffffffd clears only bit 1, so -1 becomes 0xfffffffd.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Matches only when directCall was read. Otherwise bit 1 stays set, and the defaults
        // constructor uses CallParams' own default for directCall instead of the local placeholder
        // false.
        if (mask0 == 0xfffffffd.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return CallParams(
                number = number ?: throw Util.missingProperty("number", "number", reader),
                directCall = directCall,
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<CallParams> =
                this.constructorRef ?: CallParams::class.java.getDeclaredConstructor(
                    String::class.java,
                    Boolean::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { this.constructorRef = it }
            // A missing number throws here before the constructor runs, and the trailing null
            // fills the marker parameter.
            return localConstructor.newInstance(
                number ?: throw Util.missingProperty("number", "number", reader),
                directCall,
                mask0,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value: CallParams?,
    ) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("number")
        numberAdapter.toJson(writer, value.number)

        writer.name("directCall")
        directCallAdapter.toJson(writer, value.directCall)

        writer.endObject()
    }

    /**
     * Capacity 32 is exactly the length of GeneratedJsonAdapter(CallParams).
     */
    override fun toString(): String =
        buildString(capacity = 32) {
            append("GeneratedJsonAdapter(").append("CallParams").append(')')
        }
}
