/*
 * Reads and writes TrackingEndpointModel as a JSON object with keys headerFields and gps, handing
 * each value to the adapter Moshi supplies for its type. fromJson collects both values while
 * walking the object and builds the model only after endObject. It waits because a missing
 * headerFields can only be detected once the whole object has been read. toJson always writes both
 * keys, in that order.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TrackingEndpointModelJsonAdapter(
    moshi: Moshi
) : JsonAdapter<TrackingEndpointModel>() {

    /**
     * Index 0 selects the headerFields branch in fromJson and index 1 the gps branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("headerFields", "gps")

    private val headerFieldsModelAdapter: JsonAdapter<HeaderFieldsModel> =
        moshi.adapter(HeaderFieldsModel::class.java, emptySet(), "headerFields")

    private val gpsModelAdapter: JsonAdapter<GpsModel?> = moshi.adapter(
        GpsModel::class.java,
        emptySet(),
        "gps"
    )

    override fun fromJson(reader: JsonReader): TrackingEndpointModel {
        var headerFields: HeaderFieldsModel? = null
        var gps: GpsModel? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName does not consume an unknown key, so both its name and its value are
            // skipped. A repeated key overwrites the earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // An explicit JSON null for headerFields fails immediately with
                    // unexpectedNull, while a null gps is accepted.
                    headerFields = headerFieldsModelAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "headerFields",
                            "headerFields",
                            reader
                        )
                }

                1 -> {
                    gps = gpsModelAdapter.fromJson(reader)
                }
            }
        }

        reader.endObject()
        // A missing headerFields key leaves the local null, so this fails with missingProperty;
        // for example, an empty object {} is rejected.
        return headerFields?.let {
            TrackingEndpointModel(
                headerFields = it,
                gps = gps
            )
        } ?: throw Util.missingProperty("headerFields", "headerFields", reader)
    }

    override fun toJson(writer: JsonWriter, value_: TrackingEndpointModel?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("headerFields")
        headerFieldsModelAdapter.toJson(writer, value_.headerFields)
        writer.name("gps")
        gpsModelAdapter.toJson(writer, value_.gps)
        writer.endObject()
    }

    /**
     * 43 is only the starting capacity, equal to the label's length: 21 for the prefix, 21 for the
     * type name and 1 for the parenthesis.
     */
    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("TrackingEndpointModel").append(')')
    }
}
