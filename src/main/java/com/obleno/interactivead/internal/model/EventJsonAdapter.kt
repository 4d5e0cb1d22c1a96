/*
 * Converts Event to and from a JSON object with the keys method and actionType, handing each value
 * to the adapter Moshi supplies for its type. method is required: a null value or a missing key
 * raises an error. actionType may be absent or null, and in either case action is left null.
 * Unknown keys are skipped, and toJson names both keys in a fixed order.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Objects

internal class EventJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Event>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "method",
        "actionType"
    )

    private val methodAdapter: JsonAdapter<MethodTypeData> =
        moshi.adapter(MethodTypeData::class.java, emptySet(), "method")

    private val actionAdapter: JsonAdapter<ActionTypeData?> =
        moshi.adapter(ActionTypeData::class.java, emptySet(), "action")

    override fun fromJson(reader: JsonReader): Event {

        // Both start null, so after the loop a null method means the key never appeared.
        var method: MethodTypeData? = null
        var action: ActionTypeData? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    method = methodAdapter.fromJson(reader)

                    // Rejects an explicit null at once, and the error names both the property and
                    // the JSON key.
                    if (method == null) throw Util.unexpectedNull("method", "method", reader)
                }
                1 -> {
                    // There is no null check here because action is nullable, so an explicit null
                    // is stored as it is.
                    action = actionAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()

        // Reached when the object had no method key at all, for example {"actionType": ...}.
        if (method == null) throw Util.missingProperty("method", "method", reader)

        return Event(method, action)
    }

    override fun toJson(writer: JsonWriter, value_: Event?) {
        val value: Event = Objects.requireNonNull(
            value_, "value_ was null! Wrap in .nullSafe() to write nullable values."
        )!!

        writer.beginObject()

        writer.name("method")
        methodAdapter.toJson(writer, value.method)

        writer.name("actionType")
        // action may be null, and the actionType key is named even then.
        actionAdapter.toJson(writer, value.action)

        writer.endObject()
    }

    override fun toString(): String =
        StringBuilder(27).append("GeneratedJsonAdapter(").append("Event").append(')')
            .toString()
}
