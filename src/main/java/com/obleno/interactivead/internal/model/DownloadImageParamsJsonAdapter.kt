/*
 * Reads and writes DownloadImageParams as a JSON object keyed imageURL, imageTitle and
 * imageDescription, with one String adapter serving all three keys. fromJson accepts explicit JSON
 * nulls, stores them as null and still clears the field's mask0 bit. If all three keys appear, it
 * uses the public constructor. Otherwise it uses a cached, reflectively found defaults constructor
 * that fills absent fields with their defaults.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class DownloadImageParamsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DownloadImageParams>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "imageURL",
            "imageTitle",
            "imageDescription",
        )

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "imageUrl",
        )

    @Volatile
    private var constructorRef: Constructor<DownloadImageParams>? = null

    override fun fromJson(reader: JsonReader): DownloadImageParams {
        var imageUrl: String? = null
        var imageTitle: String? = null
        var imageDescription: String? = null
        // Bits 0 to 2 follow imageUrl, imageTitle and imageDescription, and a key present with a
        // null value clears its bit just as a string value does.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    imageUrl = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    imageTitle = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    imageDescription = stringAdapter.fromJson(reader)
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
        // For example, {"imageURL":"x"} leaves mask0 at 0xfffffffe, so the title and description
        // come from their declared defaults.
        if (mask0 == 0xfffffff8.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return DownloadImageParams(
                imageUrl = imageUrl,
                imageTitle = imageTitle,
                imageDescription = imageDescription,
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor: Constructor<DownloadImageParams> =
                this.constructorRef ?: DownloadImageParams::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { this.constructorRef = it }
            return localConstructor.newInstance(
                imageUrl,
                imageTitle,
                imageDescription,
                mask0,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value: DownloadImageParams?,
    ) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("imageURL")
        // Null properties are still passed on, and whether the name and null appear in the output
        // depends on the writer's serializeNulls setting.
        stringAdapter.toJson(writer, value.imageUrl)

        writer.name("imageTitle")
        stringAdapter.toJson(writer, value.imageTitle)

        writer.name("imageDescription")
        stringAdapter.toJson(writer, value.imageDescription)

        writer.endObject()
    }

    /**
     * 41 is the length of GeneratedJsonAdapter(DownloadImageParams).
     */
    override fun toString(): String =
        buildString(capacity = 41) {
            append("GeneratedJsonAdapter(").append("DownloadImageParams").append(')')
        }
}
