/*
 * Reads and writes PlacemarksGeocodeModel as a JSON object through Moshi. It uses one String
 * adapter and one List<String> adapter, both obtained when the adapter is constructed. fromJson
 * matches keys against a prebuilt options table and holds each value in a local until the object
 * closes, then calls the constructor once. toJson writes all fourteen keys in a fixed order.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class PlacemarksGeocodeModelJsonAdapter(moshi: Moshi) : JsonAdapter<PlacemarksGeocodeModel>() {
    /**
     * Each name's position here is the index that selectName returns. The when branches in
     * fromJson depend on this order, so inserting a key shifts every index after it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("Name", "SubLocality", "Locality", "Country", "CountryCode", "PostalCode", "Thoroughfare", "SubThoroughfare", "AdministrativeArea", "SubAdministrativeArea", "FormattedAddressLines", "InlandWater", "Ocean", "AreasOfInterest")
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "name")
    private val listOfStringAdapter: JsonAdapter<List<String>?> = moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "formattedAddressLines")

    /**
     * A key missing from the input leaves its local at null. If a key appears twice, the later
     * value wins because each branch simply reassigns.
     */
    override fun fromJson(reader: JsonReader): PlacemarksGeocodeModel {
        var name: String? = null
        var subLocality: String? = null
        var locality: String? = null
        var country: String? = null
        var countryCode: String? = null
        var postalCode: String? = null
        var thoroughfare: String? = null
        var subThoroughfare: String? = null
        var administrativeArea: String? = null
        var subAdministrativeArea: String? = null
        var formattedAddressLines: List<String>? = null
        var inlandWater: String? = null
        var ocean: String? = null
        var areasOfInterest: List<String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for a name not in options. That name and its whole value, even
            // a nested object, are skipped so parsing continues.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> name = stringAdapter.fromJson(reader)
                1 -> subLocality = stringAdapter.fromJson(reader)
                2 -> locality = stringAdapter.fromJson(reader)
                3 -> country = stringAdapter.fromJson(reader)
                4 -> countryCode = stringAdapter.fromJson(reader)
                5 -> postalCode = stringAdapter.fromJson(reader)
                6 -> thoroughfare = stringAdapter.fromJson(reader)
                7 -> subThoroughfare = stringAdapter.fromJson(reader)
                8 -> administrativeArea = stringAdapter.fromJson(reader)
                9 -> subAdministrativeArea = stringAdapter.fromJson(reader)
                10 -> formattedAddressLines = listOfStringAdapter.fromJson(reader)
                11 -> inlandWater = stringAdapter.fromJson(reader)
                12 -> ocean = stringAdapter.fromJson(reader)
                13 -> areasOfInterest = listOfStringAdapter.fromJson(reader)
            }
        }
        // Consumes the closing brace, leaving the reader just past this object for any enclosing
        // adapter.
        reader.endObject()
        return PlacemarksGeocodeModel(
            name,
            subLocality,
            locality,
            country,
            countryCode,
            postalCode,
            thoroughfare,
            subThoroughfare,
            administrativeArea,
            subAdministrativeArea,
            formattedAddressLines,
            inlandWater,
            ocean,
            areasOfInterest
        )
    }

    /**
     * A null model is rejected rather than written as JSON null. Callers that need null output
     * wrap the adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: PlacemarksGeocodeModel?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written, even for null fields. When the writer's serializeNulls is off,
        // Moshi drops those name-and-null pairs.
        writer.beginObject()
        writer.name("Name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("SubLocality")
        stringAdapter.toJson(writer, value_.subLocality)
        writer.name("Locality")
        stringAdapter.toJson(writer, value_.locality)
        writer.name("Country")
        stringAdapter.toJson(writer, value_.country)
        writer.name("CountryCode")
        stringAdapter.toJson(writer, value_.countryCode)
        writer.name("PostalCode")
        stringAdapter.toJson(writer, value_.postalCode)
        writer.name("Thoroughfare")
        stringAdapter.toJson(writer, value_.thoroughfare)
        writer.name("SubThoroughfare")
        stringAdapter.toJson(writer, value_.subThoroughfare)
        writer.name("AdministrativeArea")
        stringAdapter.toJson(writer, value_.administrativeArea)
        writer.name("SubAdministrativeArea")
        stringAdapter.toJson(writer, value_.subAdministrativeArea)
        writer.name("FormattedAddressLines")
        listOfStringAdapter.toJson(writer, value_.formattedAddressLines)
        writer.name("InlandWater")
        stringAdapter.toJson(writer, value_.inlandWater)
        writer.name("Ocean")
        stringAdapter.toJson(writer, value_.ocean)
        writer.name("AreasOfInterest")
        listOfStringAdapter.toJson(writer, value_.areasOfInterest)
        writer.endObject()
    }

    /**
     * A capacity of 44 is the exact length of the result: 21 characters of prefix, 22 of class
     * name and 1 closing parenthesis.
     */
    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("PlacemarksGeocodeModel").append(')')
    }
}
