/*
 * Reads and writes SpeechParams as JSON objects through Moshi, handing each property to a per-type
 * adapter that is fetched once from the Moshi instance. On reading, each name is matched against a
 * fixed options table, and every property that appears is recorded in a bitmask. When all
 * properties were present, the object is built through the primary constructor. Otherwise it is
 * built through the Kotlin default-arguments constructor, which is found by reflection and cached.
 * Writing emits all ten names in one fixed order.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class SpeechParamsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SpeechParams>() {
    /**
     * A name's position here is both the index selectName returns and the mask bit fromJson clears
     * for it, so reordering or inserting a name means changing the when branches and the
     * constructor arguments to match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("triggerKeyword",
            "multipleKeywords", "language", "silenceStartPosition",
            "silenceDuration", "variableListening", "extendableTimeInMillis",
            "initialInactivityTimeInMillis", "vibrate", "isExtendedAd")

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "triggerKeyword")

    private val nullableListOfNullableMultipleKeyWordParamsAdapter:
            JsonAdapter<List<MultipleKeyWordParams>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java,
            MultipleKeyWordParams::class.java), emptySet(), "multipleKeywords")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "language")

    /**
     * Used for both silenceStartPosition and silenceDuration, and boxed so that a JSON null maps
     * to a Kotlin null.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
            emptySet(), "silenceStartPosition")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
            moshi.adapter(Boolean::class.javaObjectType, emptySet(), "variableListening")

    /**
     * Used for both millisecond properties, extendableTimeInMillis and
     * initialInactivityTimeInMillis.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
            emptySet(), "extendableTimeInMillis")

    /**
     * Used for both vibrate and isExtendedAd.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "vibrate")

    @Volatile
    private var constructorRef: Constructor<SpeechParams>? = null

    /**
     * A capacity of 34 leaves room for the fixed label appended below.
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("SpeechParams").append(')')
    }

    /**
     * Each local starts at a placeholder that reaches the result only if its property was read.
     * mask0 starts with every bit set, and each parsed property clears its own bit.
     */
    override fun fromJson(reader: JsonReader): SpeechParams {
        var triggerKeyword: List<String>? = null
        var multipleKeywords: List<MultipleKeyWordParams>? = null
        var language: String? = null
        var silenceStartPosition: Long? = null
        var silenceDuration: Long? = null
        var variableListening: Boolean? = null
        var extendableTimeInMillis: Long = 0L
        var initialInactivityTimeInMillis: Long = 0L
        var vibrate: Boolean = false
        var isExtendedAd: Boolean = false
        // Example: with only triggerKeyword and vibrate present, bits 0 and 8 are cleared, leaving
        // 0xfffffefe.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    triggerKeyword = nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    multipleKeywords =
                            nullableListOfNullableMultipleKeyWordParamsAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    language = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    silenceStartPosition = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    silenceDuration = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    // An explicit JSON null still clears this bit, so the result holds null rather
                    // than the declared default of false.
                    variableListening = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    // For a non-nullable property, a null from the adapter raises a Moshi error
                    // naming the property and the reader's path instead of storing anything.
                    extendableTimeInMillis = longAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("extendableTimeInMillis",
                            "extendableTimeInMillis", reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    initialInactivityTimeInMillis = longAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("initialInactivityTimeInMillis",
                            "initialInactivityTimeInMillis", reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    vibrate = booleanAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("vibrate", "vibrate", reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    isExtendedAd = booleanAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("isExtendedAd", "isExtendedAd", reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffc00 has exactly the low ten bits cleared, meaning every property was present, so
        // all constructor arguments come from JSON and no defaults are needed.
        if (mask0 == 0xfffffc00.toInt()) {
            return SpeechParams(
                triggerKeyword = triggerKeyword,
                multipleKeywords = multipleKeywords,
                language = language,
                silenceStartPosition = silenceStartPosition,
                silenceDuration = silenceDuration,
                variableListening = variableListening,
                extendableTimeInMillis = extendableTimeInMillis,
                initialInactivityTimeInMillis = initialInactivityTimeInMillis,
                vibrate = vibrate,
                isExtendedAd = isExtendedAd
            )
        } else {
            // The parameter types follow SpeechParams' declaration order, then the Int bitmask and
            // the marker type. This list must change whenever the data class's parameters change.
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?:
                    SpeechParams::class.java.getDeclaredConstructor(List::class.java,
                    List::class.java, String::class.java, Long::class.javaObjectType,
                    Long::class.javaObjectType, Boolean::class.javaObjectType,
                    Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Each set bit in mask0 makes the constructor ignore the placeholder passed for that
            // property and use its declared default. For example, with 0xfffffefe, vibrate takes
            // the parsed value while extendableTimeInMillis becomes 0L and variableListening
            // becomes false. The trailing null fills the marker slot.
            return localConstructor.newInstance(triggerKeyword, multipleKeywords, language,
                    silenceStartPosition, silenceDuration, variableListening,
                    extendableTimeInMillis, initialInactivityTimeInMillis,
                    vibrate, isExtendedAd, mask0, null)
        }
    }

    /**
     * A null value is rejected. Otherwise all ten names are written in the order of options, and
     * whether null-valued entries appear in the output depends on the writer's serializeNulls
     * setting.
     */
    override fun toJson(writer: JsonWriter, value_: SpeechParams?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("triggerKeyword")
        nullableListOfStringAdapter.toJson(writer, value_.triggerKeyword)
        writer.name("multipleKeywords")
        nullableListOfNullableMultipleKeyWordParamsAdapter.toJson(writer, value_.multipleKeywords)
        writer.name("language")
        nullableStringAdapter.toJson(writer, value_.language)
        writer.name("silenceStartPosition")
        nullableLongAdapter.toJson(writer, value_.silenceStartPosition)
        writer.name("silenceDuration")
        nullableLongAdapter.toJson(writer, value_.silenceDuration)
        writer.name("variableListening")
        nullableBooleanAdapter.toJson(writer, value_.variableListening)
        writer.name("extendableTimeInMillis")
        longAdapter.toJson(writer, value_.extendableTimeInMillis)
        writer.name("initialInactivityTimeInMillis")
        longAdapter.toJson(writer, value_.initialInactivityTimeInMillis)
        writer.name("vibrate")
        booleanAdapter.toJson(writer, value_.vibrate)
        writer.name("isExtendedAd")
        booleanAdapter.toJson(writer, value_.isExtendedAd)
        writer.endObject()
    }
}
