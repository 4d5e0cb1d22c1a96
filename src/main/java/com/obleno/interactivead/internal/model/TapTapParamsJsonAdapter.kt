/*
 * Reads and writes TapTapParams as a JSON object with two long timing fields and a vibrate flag.
 * fromJson records which keys it saw in a bit mask. When all three keys appear, it builds the
 * object with the plain constructor. When any key is missing, it uses Kotlin's synthetic defaults
 * constructor, which it looks up by reflection and caches. toJson always emits all three keys.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class TapTapParamsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<TapTapParams>() {

    companion object {
        /**
         * The order here fixes the indices that selectName returns in fromJson, so 0, 1 and 2 must
         * stay matched to the branches there.
         */
        private val options = JsonReader.Options.of(
            "extendableTimeInMillis",
            "initialInactivityTimeInMillis",
            "vibrate")
    }

    /**
     * Both long fields share this adapter.
     */
    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.java, emptySet(), "extendableTimeInMillis")
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "vibrate")

    @Volatile
    private var constructorRef: Constructor<TapTapParams>? = null

    override fun fromJson(reader: JsonReader): TapTapParams {
        var extendableTimeInMillis = 0.toLong()
        var initialInactivityTimeInMillis = 0.toLong()
        var vibrate = false
        // Starts with every bit set. Each key found clears its bit: bit 0 for
        // extendableTimeInMillis, 1 for initialInactivityTimeInMillis and 2 for vibrate. A bit
        // left set means that argument takes its default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null throws rather than falling back to the default. A repeated key
                    // simply overwrites the earlier value.
                    extendableTimeInMillis = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("extendableTimeInMillis", "extendableTimeInMillis", reader)
                    mask0 = mask0 and -0x2
                }
                1 -> {
                    initialInactivityTimeInMillis = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("initialInactivityTimeInMillis", "initialInactivityTimeInMillis", reader)
                    mask0 = mask0 and -0x3
                }
                2 -> {
                    vibrate = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("vibrate", "vibrate", reader)
                    mask0 = mask0 and -0x5
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffff8 is -1 with its low three bits cleared, meaning all keys were present. For
        // example, JSON holding only vibrate gives -1 and -0x5 = 0xfffffffb, which leaves bits 0
        // and 1 set, so the else branch runs.
        if (mask0 == 0xfffffff8.toInt()) {
            return TapTapParams(
                extendableTimeInMillis = extendableTimeInMillis,
                initialInactivityTimeInMillis = initialInactivityTimeInMillis,
                vibrate = vibrate
            )
        } else {
            val localConstructor = constructorRef ?:
                TapTapParams::class.java.getDeclaredConstructor(
                    Long::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            // The mask tells the synthetic constructor which arguments to replace with
            // TapTapParams' declared defaults. The trailing null fills the marker parameter.
            return localConstructor.newInstance(
                extendableTimeInMillis,
                initialInactivityTimeInMillis,
                vibrate,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: TapTapParams?) {
        if (value_ == null) {
            // A null value is rejected here instead of being written as JSON null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("extendableTimeInMillis")
        longAdapter.toJson(writer, value_.extendableTimeInMillis)
        writer.name("initialInactivityTimeInMillis")
        longAdapter.toJson(writer, value_.initialInactivityTimeInMillis)
        writer.name("vibrate")
        booleanAdapter.toJson(writer, value_.vibrate)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(TapTapParams)"
    }
}
