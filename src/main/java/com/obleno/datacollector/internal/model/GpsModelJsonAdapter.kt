/*
 * Converts GpsModel objects to and from JSON objects with Moshi. The constructor gets one adapter
 * per value type from the Moshi instance and keeps them for reuse. Reading puts each recognised
 * key into a nullable local, then builds GpsModel once the object has closed. It throws if any of
 * the six required numeric fields is absent or null. Writing emits all nine keys in a fixed order.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class GpsModelJsonAdapter(moshi: Moshi) : JsonAdapter<GpsModel>() {
    /**
     * selectName returns a key's position in this list, and the when branches 0 to 8 in fromJson
     * depend on that order, so reordering these names without renumbering the branches would send
     * values into the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "lat", "long", "alt", "speed", "epoch",
        "hAccuracy", "vAccuracy", "provider", "placemarksGeocode"
    )
    /**
     * This one adapter serves lat, long, alt, speed and hAccuracy; the trailing name is only a
     * label that Moshi passes along for error reporting.
     */
    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter(Double::class.javaPrimitiveType, emptySet(), "lat")
    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "epoch")
    /**
     * Because it is built for the boxed Double type, its result can be null, and fromJson keeps
     * that null for vAccuracy rather than treating it as an error.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(Double::class.javaObjectType, emptySet(), "vAccuracy")
    private val stringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "provider")
    private val placemarksGeocodeAdapter: JsonAdapter<List<PlacemarksGeocodeModel>?> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                PlacemarksGeocodeModel::class.java
            ), emptySet(), "placemarksGeocode"
        )

    override fun toString(): String {
        return "GeneratedJsonAdapter(${"GpsModel"})"
    }


    /**
     * Every local starts as null and is set only when its key is read, so keys may come in any
     * order. If a key appears twice, the later value replaces the earlier one.
     */
    override fun fromJson(reader: JsonReader): GpsModel {
        var lat: Double? = null
        var long: Double? = null
        var alt: Double? = null
        var speed: Double? = null
        var epoch: Long? = null
        var hAccuracy: Double? = null
        var vAccuracy: Double? = null
        var provider: String? = null
        var placemarksGeocode: List<PlacemarksGeocodeModel>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys give -1, and that branch skips both the name and its value, so extra
            // fields are ignored.
            when (reader.selectName(options)) {
                0 -> {
                    // A required key that is present but holds JSON null fails here at once,
                    // before the rest of the object is read.
                    lat = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("lat", "lat", reader)
                }
                1 -> {
                    long = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("long", "long", reader)
                }
                2 -> {
                    alt = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("alt", "alt", reader)
                }
                3 -> {
                    speed = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("speed", "speed", reader)
                }
                4 -> {
                    epoch = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("epoch", "epoch", reader)
                }
                5 -> {
                    hAccuracy = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("hAccuracy", "hAccuracy", reader)
                }
                // The three optional fields accept null and stay null when their key is missing.
                6 -> vAccuracy = nullableDoubleAdapter.fromJson(reader)
                7 -> provider = stringAdapter.fromJson(reader)
                8 -> placemarksGeocode = placemarksGeocodeAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Required fields are checked only after the whole object has been consumed. For example,
        // an object with lat, long, alt, speed and hAccuracy but no epoch fails here with
        // missingProperty for epoch.
        return GpsModel(
            lat = lat ?: throw Util.missingProperty("lat", "lat", reader),
            long = long ?: throw Util.missingProperty("long", "long", reader),
            alt = alt ?: throw Util.missingProperty("alt", "alt", reader),
            speed = speed ?: throw Util.missingProperty("speed", "speed", reader),
            epoch = epoch ?: throw Util.missingProperty("epoch", "epoch", reader),
            hAccuracy = hAccuracy ?: throw Util.missingProperty("hAccuracy", "hAccuracy", reader),
            vAccuracy = vAccuracy,
            provider = provider,
            placemarksGeocode = placemarksGeocode
        )
    }

    /**
     * A null GpsModel is rejected and not written as JSON null. Null optional values are still
     * passed to their adapters, and whether their keys then appear depends on the writer's
     * serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: GpsModel?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("lat")
        doubleAdapter.toJson(writer, value_.lat)
        writer.name("long")
        doubleAdapter.toJson(writer, value_.long)
        writer.name("alt")
        doubleAdapter.toJson(writer, value_.alt)
        writer.name("speed")
        doubleAdapter.toJson(writer, value_.speed)
        writer.name("epoch")
        longAdapter.toJson(writer, value_.epoch)
        writer.name("hAccuracy")
        doubleAdapter.toJson(writer, value_.hAccuracy)
        writer.name("vAccuracy")
        nullableDoubleAdapter.toJson(writer, value_.vAccuracy)
        writer.name("provider")
        stringAdapter.toJson(writer, value_.provider)
        writer.name("placemarksGeocode")
        placemarksGeocodeAdapter.toJson(writer, value_.placemarksGeocode)
        writer.endObject()
    }
}
