/*
 * Converts NavigateParams to and from JSON. Every property is optional and nullable, so reading
 * never rejects a missing key or a null value. While reading, fromJson records in a bit mask which
 * keys appeared. If all six appeared, it calls the normal constructor. Otherwise it passes the
 * mask to Kotlin's synthetic defaults constructor, found by reflection and cached in
 * constructorRef. toJson writes all six keys in a fixed order.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class NavigateParamsJsonAdapter(moshi: Moshi) : JsonAdapter<NavigateParams>() {

    /**
     * selectName returns indices 0 to 5 in this order, and each index owns one mask bit, 1 shl
     * index.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "latitude", "longitude", "label", "query", "navigationApp", "fallBackUri"
    )

    /**
     * One boxed Double adapter serves both latitude and longitude.
     */
    private val doubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(Double::class.javaObjectType, setOf(), "latitude")

    /**
     * One String adapter is shared by label, query, navigationApp and fallBackUri.
     */
    private val stringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, setOf(), "label")

    /**
     * Set on first use; concurrent first calls may each look up the same constructor, and either
     * result works.
     */
    @Volatile
    private var constructorRef: Constructor<NavigateParams>? = null

    override fun fromJson(reader: JsonReader): NavigateParams {
        // Each bit cleared in the mask marks a property that was present in the JSON.
        var mask0 = -1
        var latitude: Double? = null
        var longitude: Double? = null
        var label: String? = null
        var query: String? = null
        var navigationApp: String? = null
        var fallbackUri: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null is accepted here, unlike in the keyword adapter, because every
                    // property is nullable.
                    latitude = doubleAdapter.fromJson(reader)
                    // Clearing bit 0 records that latitude was present, even when its value was
                    // null.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    longitude = doubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    label = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    query = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    navigationApp = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    fallbackUri = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
            }
        }

        reader.endObject()

        // 0xffffffc0 has all six low bits cleared, meaning every key was present. With only
        // latitude and query present, the mask is 0xfffffff6, so the reflective path is taken.
        if (mask0 == 0xffffffc0.toInt()) {
            return NavigateParams(
                latitude = latitude,
                longitude = longitude,
                label = label,
                query = query,
                navigationApp = navigationApp,
                fallbackUri = fallbackUri
            )
        }

        // The parameter list matches Kotlin's synthetic defaults constructor: the six properties,
        // an int mask and a DefaultConstructorMarker.
        val localConstructor: Constructor<NavigateParams> = this.constructorRef
            ?: NavigateParams::class.java.getDeclaredConstructor(
                Double::class.javaObjectType, Double::class.javaObjectType, String::class.java,
                String::class.java, String::class.java, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // Each set bit in mask0 tells the constructor to use that property's default instead of
        // the passed value.
        return localConstructor.newInstance(
            latitude,
            longitude,
            label,
            query,
            navigationApp,
            fallbackUri,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: NavigateParams?) {
        if (value_ == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }

        writer.beginObject()
        // Keys are written in the same order as the options table. Each name is written even when
        // its value is null.
        writer.name("latitude")
        doubleAdapter.toJson(writer, value_.latitude)
        writer.name("longitude")
        doubleAdapter.toJson(writer, value_.longitude)
        writer.name("label")
        stringAdapter.toJson(writer, value_.label)
        writer.name("query")
        stringAdapter.toJson(writer, value_.query)
        writer.name("navigationApp")
        stringAdapter.toJson(writer, value_.navigationApp)
        writer.name("fallBackUri")
        stringAdapter.toJson(writer, value_.fallbackUri)
        writer.endObject()
    }

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("NavigateParams").append(')')
    }
}
