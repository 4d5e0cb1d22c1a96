/*
 * Converts PinpointResponse to and from a JSON object by passing each member to another adapter.
 * The endpoint object goes through the adapter Moshi resolves for EndpointItemResponse. The events
 * object goes through a map adapter whose values use the EventsItemResponse adapter. fromJson
 * reads keys in any order, skips unknown ones and requires both members, and toJson writes them
 * back in a fixed order.
 */
package com.obleno.core.analytics.internal.model.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class PinpointResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PinpointResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("EndpointItemResponse",
        "EventsItemResponse")

    private val endpointItemResponseAdapter: JsonAdapter<EndpointItemResponse> =
            moshi.adapter(EndpointItemResponse::class.java, emptySet(),
            "endpointItemResponse")

    /**
     * The parameterized type is Map<String, EventsItemResponse>, so each key of the JSON events
     * object becomes a map key and each value is parsed as one EventsItemResponse; an empty JSON
     * object yields an empty map.
     */
    private val eventsItemResponseAdapter: JsonAdapter<Map<String,
            EventsItemResponse>> = moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java,
            EventsItemResponse::class.java), emptySet(), "eventsItemResponse")

    /**
     * Capacity 38 matches the output length: 21 prefix characters, 16 for the name and the closing
     * parenthesis.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("PinpointResponse").append(')')
            }

    override fun fromJson(reader: JsonReader): PinpointResponse {
        var endpointItemResponse: EndpointItemResponse? = null
        var eventsItemResponse: Map<String, EventsItemResponse>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Parse errors inside the nested object propagate from here, and if the nested
                // adapter yields null, unexpectedNull is thrown.
                0 -> endpointItemResponse = endpointItemResponseAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("endpointItemResponse", "EndpointItemResponse", reader)

                1 -> eventsItemResponse = eventsItemResponseAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("eventsItemResponse", "EventsItemResponse", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return PinpointResponse(
                endpointItemResponse = endpointItemResponse ?:
                        throw Util.missingProperty("endpointItemResponse", "EndpointItemResponse", reader),
                eventsItemResponse = eventsItemResponse ?:
                        throw Util.missingProperty("eventsItemResponse", "EventsItemResponse", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: PinpointResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("EndpointItemResponse")
        endpointItemResponseAdapter.toJson(writer, value_.endpointItemResponse)
        writer.name("EventsItemResponse")
        eventsItemResponseAdapter.toJson(writer, value_.eventsItemResponse)
        writer.endObject()
    }
}
