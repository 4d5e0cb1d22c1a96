/*
 * Converts AdInfoModel to and from a JSON object whose three keys, adDuration, adID and epoch, are
 * all required and non-null. The Moshi instance passed in supplies a Long delegate, which
 * adDuration and epoch share, and a String delegate for adID. fromJson and toJson hand each
 * field's value to its delegate.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AdInfoModelJsonAdapter(moshi: Moshi) : JsonAdapter<AdInfoModel>() {
    /**
     * selectName returns a key's index in this list, so this order must match the 0, 1 and 2
     * branches in fromJson.
     */
    private val options = JsonReader.Options.of("adDuration", "adID", "epoch")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "adDuration")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "adID")


    override fun toString(): String {
        // 33 is the exact length of the result: 21 prefix characters, 11 for the class name and
        // one closing parenthesis.
        val sb = StringBuilder(33)
        sb.append("GeneratedJsonAdapter(")
        sb.append("AdInfoModel")
        sb.append(')')

        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): AdInfoModel {
        var adDuration: Long? = null
        var adID: String? = null
        var epoch: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // An unmatched key gives -1 and is skipped together with its whole value, and a
            // repeated key overwrites the earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    adDuration = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("adDuration", "adDuration", reader)
                }
                1 -> {
                    adID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("adID", "adID", reader)
                }
                2 -> {
                    epoch = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("epoch", "epoch", reader)
                }
            }
        }
        reader.endObject()

        // A key that never appeared leaves its variable null, and the checks run in this order, so
        // only the first missing key is reported.
        adDuration ?: throw Util.missingProperty("adDuration", "adDuration", reader)
        adID ?: throw Util.missingProperty("adID", "adID", reader)
        epoch ?: throw Util.missingProperty("epoch", "epoch", reader)

        return AdInfoModel(
            adDuration = adDuration,
            adID = adID,
            epoch = epoch
        )
    }

    override fun toJson(writer: JsonWriter, value_: AdInfoModel?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("adDuration")
        longAdapter.toJson(writer, value_.adDuration)
        writer.name("adID")
        stringAdapter.toJson(writer, value_.adID)

        writer.name("epoch")
        longAdapter.toJson(writer, value_.epoch)

        writer.endObject()
    }
}
