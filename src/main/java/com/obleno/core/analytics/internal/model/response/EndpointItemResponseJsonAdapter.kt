/*
 * Converts EndpointItemResponse to and from a JSON object with keys Message and StatusCode, using
 * a String adapter and an Int adapter fetched once from the given Moshi instance. fromJson matches
 * keys by index, skips unknown ones, and fails when either key is absent or null. toJson writes
 * both keys in a fixed order.
 */
package com.obleno.core.analytics.internal.model.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class EndpointItemResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<EndpointItemResponse>() {
    /**
     * Index order here drives the when branches in fromJson: 0 is Message and 1 is StatusCode.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("Message",
        "StatusCode")

    private val messageAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "message")

    private val statusCodeAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "statusCode")

    /**
     * Capacity 42 fits the whole text: 21 characters of prefix, 20 of class name and the closing
     * parenthesis.
     */
    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("EndpointItemResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): EndpointItemResponse {
        var message: String? = null
        var statusCode: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A later duplicate key overwrites the earlier value, and if the adapter yields
                // null the error is thrown at once rather than at the missing-property check.
                0 -> message = messageAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
                        "Message", reader)

                1 -> statusCode = statusCodeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("statusCode",
                        "StatusCode", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return EndpointItemResponse(
                message = message ?: throw Util.missingProperty("message", "Message", reader),
                statusCode = statusCode ?: throw Util.missingProperty("statusCode", "StatusCode", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: EndpointItemResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Message")
        messageAdapter.toJson(writer, value_.message)
        writer.name("StatusCode")
        statusCodeAdapter.toJson(writer, value_.statusCode)
        writer.endObject()
    }
}
