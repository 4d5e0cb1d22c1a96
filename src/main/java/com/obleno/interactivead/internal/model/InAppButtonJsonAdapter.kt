/*
 * Reads and writes InAppButton as a JSON object with keys text, color and actionType. fromJson
 * records in a bit mask which defaulted keys were present. It then calls the constructor directly
 * when all of them were seen, or otherwise a cached reflective Kotlin default-arguments
 * constructor that fills in the missing ones.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class InAppButtonJsonAdapter(
    moshi: Moshi
) : JsonAdapter<InAppButton>() {
    /**
     * selectName returns a key's position in this list, so this order fixes the branch numbers
     * used in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("text", "color",
            "actionType")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "text")

    private val actionTypeAdapter: JsonAdapter<ActionTypeData> =
            moshi.adapter(ActionTypeData::class.java, emptySet(), "actionType")

    @Volatile
    private var constructorRef: Constructor<InAppButton>? = null

    override fun fromJson(reader: JsonReader): InAppButton {
        var result: InAppButton? = null
        // Every bit starts set, and clearing one marks a parameter read from JSON; only bit 2
        // (color) and bit 3 (actionType) are ever cleared.
        var mask0 = -1
        var text: String? = null
        var color: String? = null
        var actionType: ActionTypeData? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // text clears no bit: a JSON null throws here, and an absent key throws
                    // missingProperty after the loop in either branch.
                    text = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("text",
                            "text", reader)
                }
                1 -> {
                    color = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("color",
                            "color", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                2 -> {
                    // A JSON null is accepted and still clears bit 3, so it is passed on instead
                    // of the default.
                    actionType = actionTypeAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // This value means bits 2 and 3 are both cleared. For example, with only text and color
        // present mask0 is 0xfffffffb, so the reflective branch runs with bit 3 set and actionType
        // takes its default.
        if (mask0 == 0xfffffff3.toInt()) {
            // All parameters present - invoke the constructor directly.
            result = InAppButton(
                    text = text ?: throw Util.missingProperty("text", "text", reader),
                    color = color as String,
                    actionType = actionType
            )
        } else {
            // The constructor is looked up once and kept in constructorRef, though concurrent
            // first calls may each look it up.
            val localConstructor: Constructor<InAppButton> = this.constructorRef ?:
                    InAppButton::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
                    String::class.java, String::class.java, ActionTypeData::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // The leading Int is passed as 0, mask0 tells the constructor which defaults to apply,
            // and null fills the marker slot.
            result = localConstructor.newInstance(
                    0,
                    text ?: throw Util.missingProperty("text", "text", reader),
                    color,
                    actionType,
                    mask0,
                    null
            )
        }
        return result
    }

    override fun toJson(writer: JsonWriter, value_: InAppButton?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("text")
        stringAdapter.toJson(writer, value_.text)
        writer.name("color")
        stringAdapter.toJson(writer, value_.color)
        writer.name("actionType")
        actionTypeAdapter.toJson(writer, value_.actionType)
        writer.endObject()
    }

    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("InAppButton").append(')')
    }
}
