/*
 * Converts PlayMediaFileParams to and from a JSON object with the keys "mediaFile",
 * "interactiveInfo" and "mediaFileDuration". It uses a plain nullable String adapter, a String
 * adapter qualified by DataString for interactiveInfo, and a Long adapter. fromJson clears one bit
 * of mask0 for each known key it reads. If all three keys appeared, it calls the primary
 * constructor. Otherwise a reflective constructor that takes the mask fills in each missing
 * property with its declared default.
 */
package com.obleno.interactivead.internal.model

import com.obleno.interactivead.internal.model.helper.DataString
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PlayMediaFileParamsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PlayMediaFileParams>() {

    private val options: JsonReader.Options = JsonReader.Options.of("mediaFile", "interactiveInfo", "mediaFileDuration")

    private val mediaFileAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "mediaFile")

    /**
     * The qualifier sits on this field so that getFieldJsonQualifierAnnotations can read it back
     * by the field's name and ask Moshi for the adapter registered for DataString strings.
     */
    @field:DataString
    private val nullableStringAtDataStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, Types.getFieldJsonQualifierAnnotations(PlayMediaFileParamsJsonAdapter::class.java, "nullableStringAtDataStringAdapter"), "interactiveInfo")

    private val mediaFileDurationAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "mediaFileDuration")

    @Volatile
    private var constructorRef: Constructor<PlayMediaFileParams>? = null

    override fun fromJson(reader: JsonReader): PlayMediaFileParams {
        var mediaFile: String? = null
        var interactiveInfo: String? = null
        var mediaFileDuration: Long = 0
        var mask0: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // mediaFile
                    mediaFile = mediaFileAdapter.fromJson(reader)
                    mask0 = mask0 and 0.inv() - '\u0001'.code
                }
                1 -> {
                    // interactiveInfo
                    interactiveInfo = nullableStringAtDataStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0.inv() - '\u0002'.code
                }
                // A JSON null here throws, because mediaFileDuration is a non-null Long and cannot
                // hold the null.
                2 -> {
                    // mediaFileDuration
                    mediaFileDuration =
                        mediaFileDurationAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mediaFileDuration", "mediaFileDuration", reader)

                    mask0 = mask0 and 0.inv() - '\u0004'.code
                }
            }
        }
        reader.endObject()

        // 0.inv() - 7 is -8, meaning all three low bits are cleared. For example,
        // {"mediaFile":"a.mp4"} leaves mask0 at -2, so the reflective path runs and
        // interactiveInfo and mediaFileDuration get their defaults of null and 0.
        if (mask0 == 0.inv() - 7) {
            return PlayMediaFileParams(
                mediaFile = mediaFile,
                interactiveInfo = interactiveInfo,
                mediaFileDuration = mediaFileDuration
            )
        }

        val localConstructorRef = constructorRef
        val constructor: Constructor<PlayMediaFileParams> = localConstructorRef
            ?: PlayMediaFileParams::class.java.getDeclaredConstructor(String::class.java, String::class.java, Long::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }

        return constructor.newInstance(mediaFile, interactiveInfo, mediaFileDuration, mask0, null)
    }

    /**
     * A null value_ throws instead of writing a JSON null. Each key's name is passed to the writer
     * in declaration order, even when its value is null.
     */
    override fun toJson(writer: JsonWriter, value_: PlayMediaFileParams?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("mediaFile")
        mediaFileAdapter.toJson(writer, value_.mediaFile)
        writer.name("interactiveInfo")
        nullableStringAtDataStringAdapter.toJson(writer, value_.interactiveInfo)
        writer.name("mediaFileDuration")
        mediaFileDurationAdapter.toJson(writer, value_.mediaFileDuration)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(PlayMediaFileParams)"
    }
}
