/*
 * Reads and writes DetectorParams as a JSON object holding two millisecond longs and a vibrate
 * flag, with one Long adapter shared by both time fields. fromJson accepts keys in any order,
 * skips unknown keys, rejects explicit nulls and clears one mask0 bit for each known key it reads.
 * If all three keys appeared, it calls the public constructor. Otherwise it passes the mask to the
 * reflectively found and cached defaults constructor, so absent fields take the class defaults.
 * toJson always emits all three keys.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class DetectorParamsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DetectorParams>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "extendableTimeInMillis",
            "initialInactivityTimeInMillis",
            "vibrate",
        )

    /**
     * One adapter serves both Long fields because they share a type and have no qualifiers.
     */
    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(
            Long::class.java,
            emptySet(),
            "extendableTimeInMillis",
        )

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(
            Boolean::class.java,
            emptySet(),
            "vibrate",
        )

    @Volatile
    private var constructorRef: Constructor<DetectorParams>? = null

    override fun fromJson(reader: JsonReader): DetectorParams {
        var extendableTimeInMillis = 0L
        var initialInactivityTimeInMillis = 0L
        // false is only a placeholder, because when vibrate is missing its mask bit stays set and
        // the declared default true is used instead.
        var vibrate = false
        // Bits 0, 1 and 2 stand for the three fields in declaration order, and a bit still set
        // after the loop means that field was absent.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    extendableTimeInMillis =
                        longAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "extendableTimeInMillis",
                                "extendableTimeInMillis",
                                reader,
                            )
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    initialInactivityTimeInMillis =
                        longAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "initialInactivityTimeInMillis",
                                "initialInactivityTimeInMillis",
                                reader,
                            )
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    vibrate =
                        booleanAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "vibrate",
                                "vibrate",
                                reader,
                            )
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffff8 is -1 with its low three bits cleared, so it matches only when all three keys
        // were read. For example, JSON holding only vibrate leaves mask0 at 0xfffffffb with bits 0
        // and 1 set, so both durations come out as their default 0.
        if (mask0 == 0xfffffff8.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return DetectorParams(
                extendableTimeInMillis = extendableTimeInMillis,
                initialInactivityTimeInMillis = initialInactivityTimeInMillis,
                vibrate = vibrate,
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor: Constructor<DetectorParams> =
                this.constructorRef ?: DetectorParams::class.java.getDeclaredConstructor(
                    Long::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { this.constructorRef = it }
            // The arguments follow the lookup's parameter list: the three values, then the mask,
            // then null for the marker parameter.
            return localConstructor.newInstance(
                extendableTimeInMillis,
                initialInactivityTimeInMillis,
                vibrate,
                mask0,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value: DetectorParams?,
    ) {
        // Nullable values must go through nullSafe(), which deals with null before this method is
        // called.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("extendableTimeInMillis")
        longAdapter.toJson(
            writer,
            value.extendableTimeInMillis,
        )
        writer.name("initialInactivityTimeInMillis")
        longAdapter.toJson(
            writer,
            value.initialInactivityTimeInMillis,
        )
        writer.name("vibrate")
        booleanAdapter.toJson(writer, value.vibrate)
        writer.endObject()
    }

    /**
     * 36 equals the length of GeneratedJsonAdapter(DetectorParams).
     */
    override fun toString(): String =
        buildString(capacity = 36) {
            append("GeneratedJsonAdapter(").append("DetectorParams").append(')')
        }
}
