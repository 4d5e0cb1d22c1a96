/*
 * Reads and writes InAppLayout as a JSON object with seven keys. It shares one string adapter for
 * the colors and uses two double adapters, one of which allows null for borderWidth. fromJson
 * clears one mask bit for each key it reads. It then calls the constructor directly when all seven
 * were present, or a cached reflective Kotlin default-arguments constructor so that absent keys
 * take the defaults declared in InAppLayout.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class InAppLayoutJsonAdapter(
    moshi: Moshi
) : JsonAdapter<InAppLayout>() {
    /**
     * Positions in this list are the branch numbers 0 to 6 in fromJson, and also the mask bit each
     * branch clears.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("backdropColor",
            "backdropAlpha", "backgroundColor", "borderColor", "borderWidth", "roundCorners",
            "alpha")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "backdropColor")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
            emptySet(), "backdropAlpha")

    /**
     * This is kept apart from doubleAdapter because borderWidth accepts a JSON null, while the
     * other doubles throw unexpectedNull on one.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
            moshi.adapter(Double::class.javaObjectType, emptySet(), "borderWidth")

    /**
     * The constructor is reused after the first lookup, and concurrent first reads may each look
     * up and store the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<InAppLayout>? = null

    override fun fromJson(reader: JsonReader): InAppLayout {
        var result: InAppLayout? = null
        var mask0 = -1
        var backdropColor: String? = null
        // The 0.0 starting values of the primitives are placeholders: when a key is absent its bit
        // stays set, and the default-arguments constructor ignores the passed value and applies
        // the declared default.
        var backdropAlpha = 0.0
        var backgroundColor: String? = null
        var borderColor: String? = null
        var borderWidth: Double? = null
        var roundCorners = 0.0
        var alpha = 0.0
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    backdropColor = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("backdropColor", "backdropColor", reader)
                    // Branch n clears bit n, so this branch clears bit 0 for backdropColor.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    backdropAlpha = doubleAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("backdropAlpha", "backdropAlpha", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    backgroundColor = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("backgroundColor", "backgroundColor", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    borderColor = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("borderColor", "borderColor", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    // An explicit null still clears bit 4 and is passed through, which matches the
                    // declared default of null anyway.
                    borderWidth = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    roundCorners = doubleAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("roundCorners", "roundCorners", reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    alpha = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("alpha",
                            "alpha", reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffff80 has bits 0 to 6 all cleared, so all seven keys were read and the String casts
        // below cannot fail. For example, JSON holding only alpha 0.5 leaves mask0 at 0xffffffbf,
        // so the reflective branch runs and the other six fields take their defaults, such as
        // backdropColor #000000.
        if (mask0 == 0xffffff80.toInt()) {
            // All parameters present - invoke the constructor directly.
            result = InAppLayout(
                    backdropColor = backdropColor as String,
                    backdropAlpha = backdropAlpha,
                    backgroundColor = backgroundColor as String,
                    borderColor = borderColor as String,
                    borderWidth = borderWidth,
                    roundCorners = roundCorners,
                    alpha = alpha
            )
        } else {
            val localConstructor: Constructor<InAppLayout> = this.constructorRef ?:
                    InAppLayout::class.java.getDeclaredConstructor(String::class.java,
                    Double::class.javaPrimitiveType, String::class.java, String::class.java,
                    Double::class.javaObjectType, Double::class.javaPrimitiveType,
                    Double::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The arguments follow the looked-up signature: the seven values in declaration order,
            // then mask0, then null for the marker. A null String whose bit is set is replaced by
            // its default.
            result = localConstructor.newInstance(
                    backdropColor,
                    backdropAlpha,
                    backgroundColor,
                    borderColor,
                    borderWidth,
                    roundCorners,
                    alpha,
                    mask0,
                    null
            )
        }
        return result
    }

    override fun toJson(writer: JsonWriter, value_: InAppLayout?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as the class declares its properties, each through
        // the adapter that reads it.
        writer.beginObject()
        writer.name("backdropColor")
        stringAdapter.toJson(writer, value_.backdropColor)
        writer.name("backdropAlpha")
        doubleAdapter.toJson(writer, value_.backdropAlpha)
        writer.name("backgroundColor")
        stringAdapter.toJson(writer, value_.backgroundColor)
        writer.name("borderColor")
        stringAdapter.toJson(writer, value_.borderColor)
        writer.name("borderWidth")
        nullableDoubleAdapter.toJson(writer, value_.borderWidth)
        writer.name("roundCorners")
        doubleAdapter.toJson(writer, value_.roundCorners)
        writer.name("alpha")
        doubleAdapter.toJson(writer, value_.alpha)
        writer.endObject()
    }

    /**
     * 33 is the exact length of the resulting text.
     */
    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("InAppLayout").append(')')
    }
}
