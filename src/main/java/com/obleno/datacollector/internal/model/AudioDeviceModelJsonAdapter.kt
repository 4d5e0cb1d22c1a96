/*
 * Reads and writes AudioDeviceModel as a JSON object with the keys name, type and VoiceCallIO. The
 * two strings are required, while the flag may be absent or null. Both string fields share one
 * String delegate, and the flag uses a boxed Boolean delegate, both obtained from the same Moshi
 * instance.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AudioDeviceModelJsonAdapter(moshi: Moshi) : JsonAdapter<AudioDeviceModel>() {
    /**
     * The key order here fixes the indexes 0 to 2 matched in fromJson. The JSON key VoiceCallIO
     * starts with a capital letter, unlike the property.
     */
    private val options = JsonReader.Options.of("name", "type", "VoiceCallIO")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")
    /**
     * javaObjectType asks for the boxed Boolean, so a JSON null is read as null rather than
     * failing as it would for a primitive.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaObjectType, emptySet(), "voiceCallIO")

    override fun fromJson(reader: JsonReader): AudioDeviceModel {
        var name: String? = null
        var type: String? = null
        var voiceCallIO: Boolean? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                }
                1 -> {
                    type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
                }
                2 -> {
                    // No null check or missing-property check follows for voiceCallIO, so an
                    // absent key and an explicit null both give null.
                    voiceCallIO = booleanAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()

        // Only the two strings are checked for absence, because they are the only non-null
        // constructor arguments.
        name ?: throw Util.missingProperty("name", "name", reader)
        type ?: throw Util.missingProperty("type", "type", reader)

        return AudioDeviceModel(
            name = name,
            type = type,
            voiceCallIO = voiceCallIO
        )
    }

    override fun toJson(writer: JsonWriter, value_: AudioDeviceModel?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)

        writer.name("type")
        stringAdapter.toJson(writer, value_.type)

        writer.name("VoiceCallIO")
        booleanAdapter.toJson(writer, value_.voiceCallIO)

        writer.endObject()
    }


    override fun toString(): String {
        // 38 is the exact length of the result: 21 prefix characters, 16 for the class name and
        // one closing parenthesis.
        val sb = StringBuilder(38)
        sb.append("GeneratedJsonAdapter(")
        sb.append("AudioDeviceModel")
        sb.append(')')

        return sb.toString()

    }
}
