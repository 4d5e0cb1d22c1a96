/*
 * Converts EventContainer to and from a JSON object whose only key, events, holds a list handled
 * by Moshi's list-of-Event adapter. Parsing skips unknown keys and fails if events is absent or
 * null. Writing requires a non-null container.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.Objects

internal class EventContainerJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<EventContainer>() {

    private val options: JsonReader.Options = JsonReader.Options.of("events")

    private val eventsAdapter: JsonAdapter<List<Event>> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                Event::class.java
            ),
            emptySet(),
            "events"
        )

    override fun fromJson(reader: JsonReader): EventContainer {
        // Stays null until an events key is read. If the key appears more than once, the last list
        // wins.
        var events: List<Event>? = null

        reader.beginObject()

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys and their values are skipped, so extra fields do not break
                    // parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    events = eventsAdapter.fromJson(reader)

                    // An explicit "events": null fails here at once, rather than being reported
                    // later as missing.
                    if (events == null) throw Util.unexpectedNull("events", "events", reader)
                }
            }
        }

        reader.endObject()

        // Covers an object with no events key at all, such as {}. The property is a non-null List
        // with no default, so there is nothing to fall back on.
        if (events == null) throw Util.missingProperty("events", "events", reader)

        return EventContainer(events)
    }

    override fun toJson(writer: JsonWriter, value_: EventContainer?) {
        val value: EventContainer = Objects.requireNonNull(
            value_, "value_ was null! Wrap in .nullSafe() to write nullable values."
        )!!

        writer.beginObject()

        writer.name("events")
        // Each Event in the list is written through the adapter Moshi supplies for Event.
        eventsAdapter.toJson(writer, value.events)

        writer.endObject()
    }

    override fun toString(): String =
        StringBuilder(36).append("GeneratedJsonAdapter(").append("EventContainer")
            .append(')').toString()
}
