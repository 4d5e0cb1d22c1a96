/*
 * Maps the Endpoint object, which holds an Id string and nested User, Demographic and Location
 * objects. fromJson sends each recognised key to the adapter for that field's type, which Moshi
 * resolves from the same instance, so the nested adapters do the inner parsing. toJson writes the
 * four keys in fixed order. All four keys are required, so reading fails if any one is missing or
 * null.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class EndpointJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Endpoint>() {
    /**
     * Each name's position in this list is the index selectName returns, so the when branches 0 to
     * 3 must stay in the same order as the list.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("Id", "User", "Demographic", "Location")

    private val idAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "id")

    private val userAdapter: JsonAdapter<EndpointUser> = moshi.adapter(EndpointUser::class.java,
        emptySet(), "user")

    private val demographicAdapter: JsonAdapter<EndpointDemographic> = moshi.adapter(EndpointDemographic::class.java,
        emptySet(), "demographic")

    private val locationAdapter: JsonAdapter<EndpointLocation> = moshi.adapter(EndpointLocation::class.java,
        emptySet(), "location")

    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("Endpoint").append(')')
    }

    override fun fromJson(reader: JsonReader): Endpoint {
        var id: String? = null
        var user: EndpointUser? = null
        var demographic: EndpointDemographic? = null
        var location: EndpointLocation? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null throws with both the Kotlin property name and the JSON key. If the
                // same key appears twice, the later value replaces the earlier one.
                0 -> id = idAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id",
                        "Id", reader)
                1 -> user = userAdapter.fromJson(reader) ?: throw Util.unexpectedNull("user",
                        "User", reader)
                2 -> demographic = demographicAdapter.fromJson(reader) ?: throw Util.unexpectedNull("demographic",
                        "Demographic", reader)
                3 -> location = locationAdapter.fromJson(reader) ?: throw Util.unexpectedNull("location",
                        "Location", reader)
                -1 -> {
                    // Unknown keys are skipped, not treated as errors.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A field still null here was never seen in the object. missingProperty is thrown for the
        // first absent field in the order id, user, demographic, location.
        return Endpoint(
                id = id ?: throw Util.missingProperty("id", "Id", reader),
                user = user ?: throw Util.missingProperty("user", "User", reader),
                demographic = demographic ?: throw Util.missingProperty("demographic", "Demographic", reader),
                location = location ?: throw Util.missingProperty("location", "Location", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: Endpoint?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Id")
        idAdapter.toJson(writer, value_.id)
        writer.name("User")
        userAdapter.toJson(writer, value_.user)
        writer.name("Demographic")
        demographicAdapter.toJson(writer, value_.demographic)
        writer.name("Location")
        locationAdapter.toJson(writer, value_.location)
        writer.endObject()
    }
}
