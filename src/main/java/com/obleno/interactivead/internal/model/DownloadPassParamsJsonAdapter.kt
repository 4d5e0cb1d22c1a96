/*
 * Reads and writes DownloadPassParams as a JSON object with the keys passFileURL, passMimeType and
 * fallbackImageURL, all handled by one shared nullable string adapter. fromJson records which keys
 * appeared in a bitmask. When all three were seen it calls the primary constructor; otherwise it
 * passes the mask to Kotlin's defaults constructor, which is looked up once by reflection and
 * cached in a volatile field. toJson names all three keys, in a fixed order.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Objects

internal class DownloadPassParamsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DownloadPassParams>() {

    /**
     * The index order here must match the when branches in fromJson: 0 is passFileURL, 1 is
     * passMimeType and 2 is fallbackImageURL.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "passFileURL",
        "passMimeType",
        "fallbackImageURL"
    )

    private val stringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "passFileUrl")

    @Volatile
    private var cachedConstructor: Constructor<DownloadPassParams>? = null

    override fun fromJson(reader: JsonReader): DownloadPassParams {

        // Every bit starts set, and each key read clears its own bit, so a bit that is still set
        // marks a parameter left to its default.
        var mask = -1
        var passFileUrl: String? = null
        var passMimeType: String? = null
        var fallbackImageUrl: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are dropped with their values rather than raising an error.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    passFileUrl = stringAdapter.fromJson(reader)
                    mask = mask and -2
                }
                1 -> {
                    passMimeType = stringAdapter.fromJson(reader)
                    mask = mask and -3
                }
                2 -> {
                    fallbackImageUrl = stringAdapter.fromJson(reader)
                    mask = mask and -5
                }
            }
        }
        reader.endObject()

        // 0xFFFFFFF8 means the low three bits are all clear, so every key appeared, possibly with
        // a JSON null.
        if (mask == 0xFFFFFFF8.toInt()) {
            return DownloadPassParams(
                passFileUrl,
                passMimeType,
                fallbackImageUrl
            )
        }

        // If two threads race here, each one only repeats the same lookup and stores the same
        // constructor.
        var constructor = cachedConstructor
        if (constructor == null) {
            constructor = DownloadPassParams::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            )
            cachedConstructor = constructor
        }

        // For example, if only passFileURL was present the mask is -2, so bits 1 and 2 tell the
        // constructor to default passMimeType and fallbackImageUrl. The trailing null fills the
        // marker parameter.
        return constructor!!.newInstance(
            passFileUrl,
            passMimeType,
            fallbackImageUrl,
            mask,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: DownloadPassParams?) {
        val value: DownloadPassParams = Objects.requireNonNull(
            value_, "value_ was null! Wrap in .nullSafe() to write nullable values."
        )!!

        writer.beginObject()
        writer.name("passFileURL")
        stringAdapter.toJson(writer, value.passFileUrl)

        writer.name("passMimeType")
        stringAdapter.toJson(writer, value.passMimeType)

        writer.name("fallbackImageURL")
        stringAdapter.toJson(writer, value.fallbackImageUrl)

        writer.endObject()
    }

    override fun toString(): String =
        StringBuilder(40).append("GeneratedJsonAdapter(").append("DownloadPassParams")
            .append(')').toString()
}
