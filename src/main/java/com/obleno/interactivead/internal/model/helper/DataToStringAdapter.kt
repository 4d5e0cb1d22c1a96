/*
 * Maps any JSON value to its JSON text in a @DataString String and back, so nested objects survive
 * as raw text.
 */
package com.obleno.interactivead.internal.model.helper

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import okio.Buffer

class DataToStringAdapter {

    @FromJson
    @DataString
    fun fromJson(reader: JsonReader, delegate: JsonAdapter<Any>): String = delegate.toJson(reader.readJsonValue())

    @ToJson
    fun toJson(writer: JsonWriter, @DataString string: String?) {
        // Writes the text as raw JSON rather than as a quoted string.
        if (string != null) writer.value(Buffer().writeUtf8(string))
        else writer.nullValue()
    }

}
