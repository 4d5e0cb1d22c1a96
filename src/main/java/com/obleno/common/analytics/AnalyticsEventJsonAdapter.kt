/*
 * Turns AnalyticsEvent into a JSON object and back with Moshi. Reading matches each name against
 * the options table, stores the value in a nullable local, skips unknown names, and then builds
 * the event, throwing if a required field is missing. The timestamp is not a constructor
 * parameter, so it is copied onto the built event afterwards. Writing emits id, category, level,
 * params, customParams and timestamp in that order.
 */
package com.obleno.common.analytics

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class AnalyticsEventJsonAdapter(moshi: Moshi) : JsonAdapter<AnalyticsEvent>() {
    /**
     * The position of each name here is its case number in selectName below, so reordering these
     * names breaks fromJson.
     */
    private val options = JsonReader.Options.of("id", "category", "level", "params", "customParams", "timestamp")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    private val levelAdapter: JsonAdapter<AnalyticsCollector.Level> = moshi.adapter(AnalyticsCollector.Level::class.java, emptySet(), "level")

    private val paramsAdapter: JsonAdapter<Map<String, Any?>> = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(), "params")

    private val customParamsAdapter: JsonAdapter<Map<String, Any?>?> = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(), "customParams")

    override fun fromJson(reader: JsonReader): AnalyticsEvent {
        reader.beginObject()
        var id: String? = null
        var category: String? = null
        var level: AnalyticsCollector.Level? = null
        var params: Map<String, Any?>? = null
        var customParams: Map<String, Any?>? = null
        var timestamp: String? = null
        while (reader.hasNext()) {
            // selectName returns the index in options of the next name, or -1 if the name is
            // unknown.
            when (reader.selectName(options)) {
                // A present but null required field fails here, while a field that is absent fails
                // later, when the event is built.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> category = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("category", "category", reader)
                2 -> level = levelAdapter.fromJson(reader) ?: throw Util.unexpectedNull("level", "level", reader)
                3 -> params = paramsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("params", "params", reader)
                // There is no null check here, so an absent or null customParams leaves the field
                // null.
                4 -> customParams = customParamsAdapter.fromJson(reader)
                // A null or absent timestamp keeps the time stamped when the event is constructed.
                5 -> timestamp = stringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown keys are skipped, so extra fields in the input do not make parsing
                    // fail.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Required fields are checked in order; for example, JSON with id and category but no
        // level throws missingProperty for level.
        return AnalyticsEvent(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                category = category ?: throw Util.missingProperty("category", "category", reader),
                level = level ?: throw Util.missingProperty("level", "level", reader),
                params = params ?: throw Util.missingProperty("params", "params", reader),
                customParams = customParams
        ).also { event -> timestamp?.let { event.timestamp = it } }
    }

    override fun toJson(writer: JsonWriter, value_: AnalyticsEvent?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        } else {
            writer.beginObject()
            writer.name("id")
            stringAdapter.toJson(writer, value_.id)
            writer.name("category")
            stringAdapter.toJson(writer, value_.category)
            writer.name("level")
            levelAdapter.toJson(writer, value_.level)
            writer.name("params")
            paramsAdapter.toJson(writer, value_.params)
            writer.name("customParams")
            customParamsAdapter.toJson(writer, value_.customParams)
            writer.name("timestamp")
            // The timestamp is written so that reading it back restores the original time instead
            // of stamping a new one.
            stringAdapter.toJson(writer, value_.timestamp)
            writer.endObject()
        }
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(AnalyticsEvent)"
    }

}
