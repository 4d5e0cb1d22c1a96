/*
 * Converts tracking events between a JSON array of single-key objects and a map from event name to
 * its values, grouping repeated names: [{"start":"a"},{"start":"b"}] reads as {start=[a, b]}, and
 * writing emits one object per value.
 */
package com.obleno.interactivead.internal.model.helper

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

class TrackingEventsAdapter {

    @FromJson
    fun fromJson(jsonReader: JsonReader): Map<String, List<String>> {
        val trackingEventsMap = hashMapOf<String, MutableList<String>>()
        jsonReader.beginArray()
        while (jsonReader.hasNext()) {
            jsonReader.beginObject()
            val event = jsonReader.nextName()
            val value = jsonReader.readJsonValue()
            val list = trackingEventsMap[event] ?: mutableListOf()
            // Each value must be a string; a number or object here makes the cast throw.
            list.add(value as String)
            trackingEventsMap[event] = list
            jsonReader.endObject()
        }
        jsonReader.endArray()
        return trackingEventsMap
    }

    @ToJson
    fun toJson(writer: JsonWriter, map: Map<String, List<String>>?) {
        if (map != null) {
            writer.beginArray()
            // Map order is not kept, so written events are grouped by name rather than in their
            // original order.
            map.forEach { (event, valueList) ->
                valueList.forEach { value ->
                    writer.beginObject()
                    writer.name(event)
                    writer.value(value)
                    writer.endObject()
                }
            }
            writer.endArray()
        } else {
            writer.nullValue()
        }
    }
}
