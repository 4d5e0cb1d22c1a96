/*
 * Reads and writes one batch: the Endpoint object plus the Events map from event id to Event.
 * fromJson sends Endpoint to the endpoint adapter and Events to a map adapter that decodes each
 * value as an Event, and it requires both keys. toJson writes Endpoint first and then Events.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class EventsBatchJsonAdapter(
    moshi: Moshi
) : JsonAdapter<EventsBatch>() {
    private val options: JsonReader.Options = JsonReader.Options.of("Endpoint", "Events")

    private val endpointAdapter: JsonAdapter<Endpoint> = moshi.adapter(Endpoint::class.java,
        emptySet(), "endpoint")

    /**
     * The map type is built with Types so that Moshi knows the String keys and Event values and
     * decodes each value as an Event.
     */
    private val eventsAdapter: JsonAdapter<Map<String, Event>> = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Event::class.java),
        emptySet(), "events")

    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("EventsBatch").append(')')
    }

    override fun fromJson(reader: JsonReader): EventsBatch {
        var endpoint: Endpoint? = null
        var events: Map<String, Event>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> endpoint = endpointAdapter.fromJson(reader) ?: throw Util.unexpectedNull("endpoint",
                        "Endpoint", reader)
                // An empty Events object passes and gives an empty map; only a null or absent key
                // throws.
                1 -> events = eventsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("events",
                        "Events", reader)
                -1 -> {
                    // Unknown keys are skipped, not treated as errors.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Once the loop ends, a key that was never seen throws missingProperty, checking endpoint
        // first and then events.
        return EventsBatch(
                endpoint = endpoint ?: throw Util.missingProperty("endpoint", "Endpoint", reader),
                events = events ?: throw Util.missingProperty("events", "Events", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: EventsBatch?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Endpoint")
        endpointAdapter.toJson(writer, value_.endpoint)
        writer.name("Events")
        eventsAdapter.toJson(writer, value_.events)
        writer.endObject()
    }
}
