/*
 * Reads and writes AudioSessionModel as a JSON object with the keys currentRoute and
 * availableRoute. Each route's nested object goes to a CurrentRouteModel adapter taken from the
 * given Moshi instance. currentRoute is required and non-null, while availableRoute may be absent
 * or null.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AudioSessionModelJsonAdapter(moshi: Moshi) : JsonAdapter<AudioSessionModel>() {

    private val options = JsonReader.Options.of("currentRoute", "availableRoute")

    private val currentRouteAdapter: JsonAdapter<CurrentRouteModel> = moshi.adapter(CurrentRouteModel::class.java, emptySet(), "currentRoute")
    /**
     * Requested for the same class as currentRouteAdapter but declared nullable, so its result can
     * be stored without a check.
     */
    private val availableRouteAdapter: JsonAdapter<CurrentRouteModel?> = moshi.adapter(CurrentRouteModel::class.java, emptySet(), "availableRoute")

    override fun fromJson(reader: JsonReader): AudioSessionModel {
        var currentRoute: CurrentRouteModel? = null
        var availableRoute: CurrentRouteModel? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // A key not in options yields -1 and is skipped together with its value, and a later
            // duplicate key overwrites the earlier one.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    currentRoute = currentRouteAdapter.fromJson(reader) ?: throw Util.unexpectedNull("currentRoute", "currentRoute", reader)
                }
                1 -> {
                    // A null is accepted here, and an absent key also leaves availableRoute null.
                    availableRoute = availableRouteAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()

        // Only currentRoute is checked for absence, since it is the one non-null constructor
        // argument.
        currentRoute ?: throw Util.missingProperty("currentRoute", "currentRoute", reader)

        return AudioSessionModel(
            currentRoute = currentRoute,
            availableRoute = availableRoute
        )
    }

    override fun toJson(writer: JsonWriter, value_: AudioSessionModel?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("currentRoute")
        currentRouteAdapter.toJson(writer, value_.currentRoute)

        writer.name("availableRoute")
        availableRouteAdapter.toJson(writer, value_.availableRoute)

        writer.endObject()
    }


    override fun toString(): String {
        // 39 is the exact length of the result: 21 prefix characters, 17 for the class name and
        // one closing parenthesis.
        val sb = StringBuilder(39)
        sb.append("GeneratedJsonAdapter(")
        sb.append("AudioSessionModel")
        sb.append(')')

        return sb.toString()
    }
}
