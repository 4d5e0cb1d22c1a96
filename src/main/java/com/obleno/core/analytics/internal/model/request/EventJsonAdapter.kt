/*
 * Reads and writes one event object with ten keys: seven strings, two free-form maps and a nested
 * Session. fromJson assigns each recognised key through one of three adapters (one for strings,
 * one for the maps, one for Session) and builds Event only after the whole object is read. toJson
 * writes all ten keys in the fixed order of the options list. Every key is required, so an absent
 * or null value for any of them makes the read fail.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class EventJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Event>() {
    /**
     * selectName returns a name's index in this list, so branch 0 is EventType and branch 9 is
     * Session. Adding or moving a name means renumbering the when branches to match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("EventType", "Attributes", "Metrics", "Timestamp", "ClientSdkVersion", "AppPackageName", "AppTitle", "AppVersionCode", "SdkName", "Session")

    /**
     * Shared by all seven string fields, including timestamp and the version and app fields, since
     * they all need the same String handling.
     */
    private val eventTypeAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "eventType")

    /**
     * Any::class.java gives Moshi's Object adapter for the values, and it is used for both
     * Attributes and Metrics. When reading, it turns JSON numbers into Double, so a metric written
     * as 3 comes back as 3.0, and nested objects come back as maps.
     */
    private val attributesAdapter: JsonAdapter<Map<String, Any?>> = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
        emptySet(), "attributes")

    private val sessionAdapter: JsonAdapter<Session> = moshi.adapter(Session::class.java,
        emptySet(), "session")

    override fun toString(): String = buildString(27) {
        append("GeneratedJsonAdapter(").append("Event").append(')')
    }

    override fun fromJson(reader: JsonReader): Event {
        var eventType: String? = null
        var attributes: Map<String, Any?>? = null
        var metrics: Map<String, Any?>? = null
        var timestamp: String? = null
        var clientSdkVersion: String? = null
        var appPackageName: String? = null
        var appTitle: String? = null
        var appVersionCode: String? = null
        var sdkName: String? = null
        var session: Session? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Every required field follows the same rule: an explicit null throws here with
                // the Kotlin and JSON names, and a duplicate key keeps the last value read.
                0 -> eventType = eventTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventType",
                        "EventType", reader)
                1 -> attributes = attributesAdapter.fromJson(reader) ?: throw Util.unexpectedNull("attributes",
                        "Attributes", reader)
                // Metrics is read with the attributes adapter; only the error names differ, so a
                // null Metrics reports "metrics".
                2 -> metrics = attributesAdapter.fromJson(reader) ?: throw Util.unexpectedNull("metrics",
                        "Metrics", reader)
                3 -> timestamp = eventTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp",
                        "Timestamp", reader)
                4 -> clientSdkVersion = eventTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("clientSdkVersion",
                        "ClientSdkVersion", reader)
                5 -> appPackageName = eventTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appPackageName",
                        "AppPackageName", reader)
                6 -> appTitle = eventTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appTitle",
                        "AppTitle", reader)
                7 -> appVersionCode = eventTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appVersionCode",
                        "AppVersionCode", reader)
                8 -> sdkName = eventTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sdkName",
                        "SdkName", reader)
                9 -> session = sessionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("session",
                        "Session", reader)
                -1 -> {
                    // Unknown keys are skipped, not treated as errors.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The checks run in declaration order, so an object that lacks both Timestamp and Session
        // reports only timestamp.
        return Event(
                eventType = eventType ?: throw Util.missingProperty("eventType", "EventType", reader),
                attributes = attributes ?: throw Util.missingProperty("attributes", "Attributes", reader),
                metrics = metrics ?: throw Util.missingProperty("metrics", "Metrics", reader),
                timestamp = timestamp ?: throw Util.missingProperty("timestamp", "Timestamp", reader),
                clientSdkVersion = clientSdkVersion ?: throw Util.missingProperty("clientSdkVersion", "ClientSdkVersion", reader),
                appPackageName = appPackageName ?: throw Util.missingProperty("appPackageName", "AppPackageName", reader),
                appTitle = appTitle ?: throw Util.missingProperty("appTitle", "AppTitle", reader),
                appVersionCode = appVersionCode ?: throw Util.missingProperty("appVersionCode", "AppVersionCode", reader),
                sdkName = sdkName ?: throw Util.missingProperty("sdkName", "SdkName", reader),
                session = session ?: throw Util.missingProperty("session", "Session", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: Event?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("EventType")
        eventTypeAdapter.toJson(writer, value_.eventType)
        writer.name("Attributes")
        attributesAdapter.toJson(writer, value_.attributes)
        writer.name("Metrics")
        // Metrics is written through the same Object-value adapter, which writes each value
        // according to its runtime type.
        attributesAdapter.toJson(writer, value_.metrics)
        writer.name("Timestamp")
        eventTypeAdapter.toJson(writer, value_.timestamp)
        writer.name("ClientSdkVersion")
        eventTypeAdapter.toJson(writer, value_.clientSdkVersion)
        writer.name("AppPackageName")
        eventTypeAdapter.toJson(writer, value_.appPackageName)
        writer.name("AppTitle")
        eventTypeAdapter.toJson(writer, value_.appTitle)
        writer.name("AppVersionCode")
        eventTypeAdapter.toJson(writer, value_.appVersionCode)
        writer.name("SdkName")
        eventTypeAdapter.toJson(writer, value_.sdkName)
        writer.name("Session")
        sessionAdapter.toJson(writer, value_.session)
        writer.endObject()
    }
}
