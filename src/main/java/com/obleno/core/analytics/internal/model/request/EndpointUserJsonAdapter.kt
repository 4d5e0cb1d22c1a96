/*
 * Reads and writes the User object, whose one UserId string is required. fromJson skips unknown
 * keys, rejects an explicit null at once and rejects a missing key after endObject. toJson writes
 * just that one key.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class EndpointUserJsonAdapter(
    moshi: Moshi
) : JsonAdapter<EndpointUser>() {
    /**
     * selectName returns 0 for "UserId" and -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("UserId")

    private val userIdAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "userId")

    /**
     * The capacity 34 is the length of the text built: 21 + 12 + 1.
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("EndpointUser").append(')')
    }

    override fun fromJson(reader: JsonReader): EndpointUser {
        var userId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> userId = userIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
                        "UserId", reader)
                -1 -> {
                    // Unknown keys are skipped, not treated as errors.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, {"Other":1} skips Other and then throws missingProperty for userId, while
        // {"UserId":null} throws unexpectedNull inside the loop.
        return EndpointUser(
                userId = userId ?: throw Util.missingProperty("userId", "UserId", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: EndpointUser?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("UserId")
        userIdAdapter.toJson(writer, value_.userId)
        writer.endObject()
    }
}
