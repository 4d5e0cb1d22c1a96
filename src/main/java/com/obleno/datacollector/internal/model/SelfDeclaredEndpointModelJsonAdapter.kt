/*
 * Converts SelfDeclaredEndpointModel to and from a JSON object that has two keys, headerFields and
 * selfDeclared. The headerFields value is handled by a nested adapter obtained from the Moshi
 * instance, and selfDeclared is read and written as a plain string. Reading collects each field as
 * its key appears, ignores keys it does not know, and requires both fields once the object has
 * closed. Writing always emits both keys in the same fixed order.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class SelfDeclaredEndpointModelJsonAdapter(moshi: Moshi) :
    JsonAdapter<SelfDeclaredEndpointModel>() {

    /**
     * The order here sets what selectName returns: 0 for headerFields, 1 for selfDeclared and -1
     * for any other key, which must match the branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("headerFields", "selfDeclared")

    private val headerFieldsAdapter: JsonAdapter<HeaderFieldsModel> = moshi
        .adapter(HeaderFieldsModel::class.java, emptySet(), "headerFields")

    private val selfDeclaredAdapter: JsonAdapter<String> = moshi
        .adapter(String::class.java, emptySet(), "selfDeclared")

    override fun fromJson(reader: JsonReader): SelfDeclaredEndpointModel {
        var headerFields: HeaderFieldsModel? = null
        var selfDeclared: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // If a key repeats, the later value overwrites the earlier one.
            when (reader.selectName(this.options)) {
                0 -> {
                    headerFields = this.headerFieldsAdapter.fromJson(reader)
                    // A key that is present with a JSON null value is rejected here as an
                    // unexpected null, which gives a different error from a key that is absent.
                    if (headerFields == null) {
                        throw Util.unexpectedNull(
                            "headerFields",
                            "headerFields",
                            reader
                        )
                    }
                }
                1 -> {
                    selfDeclared = this.selfDeclaredAdapter.fromJson(reader)
                    if (selfDeclared == null) {
                        throw Util.unexpectedNull(
                            "selfDeclared",
                            "selfDeclared",
                            reader
                        )
                    }
                }
                -1 -> {
                    // For an unrecognised key, both the name and its value are skipped, so extra
                    // keys in the input are ignored rather than treated as errors.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // headerFields is checked first, so when both keys are missing the error reports
        // headerFields. selfDeclared is then required through the elvis throw.
        return if ((headerFields != null)) SelfDeclaredEndpointModel(
            headerFields,
            selfDeclared ?: throw Util.missingProperty("selfDeclared", "selfDeclared", reader)
        ) else throw Util.missingProperty("headerFields", "headerFields", reader)
    }

    override fun toJson(writer: JsonWriter, value_: SelfDeclaredEndpointModel?) {
        // A null model cannot be written directly, and callers need a nullSafe wrapper to write
        // null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("headerFields")
        headerFieldsAdapter.toJson(writer, value_.headerFields)
        writer.name("selfDeclared")
        selfDeclaredAdapter.toJson(writer, value_.selfDeclared)
        writer.endObject()
    }

    override fun toString(): String {
        return buildString(47) {
            append("GeneratedJsonAdapter(").append("SelfDeclaredEndpointModel").append(')')
        }
    }
}
