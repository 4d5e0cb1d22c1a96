/*
 * Reads and writes CurrentRouteModel as a JSON object with "outputs" and "inputs" keys, and one
 * list adapter handles both keys.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

internal class CurrentRouteModelJsonAdapter(moshi: Moshi) : JsonAdapter<CurrentRouteModel>() {
    private val options: JsonReader.Options = JsonReader.Options.of("outputs", "inputs")

    private val listAdapter: JsonAdapter<List<AudioDeviceModel>> = moshi.adapter(Types.newParameterizedType(MutableList::class.java, AudioDeviceModel::class.java), emptySet(), "outputs")

    override fun fromJson(reader: JsonReader): CurrentRouteModel {
        var outputs: List<AudioDeviceModel>? = null
        var inputs: List<AudioDeviceModel>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName gives 0 for "outputs" and 1 for "inputs", following the order in options,
            // and -1 for any other key. For -1 the name and value are skipped, so unknown keys do
            // not stop parsing.
            when (reader.selectName(options)) {
                0 -> outputs = listAdapter.fromJson(reader)
                1 -> inputs = listAdapter.fromJson(reader)
                -1 -> { reader.skipName()
                        reader.skipValue() }
            }
        }
        reader.endObject()
        // A key missing from the JSON leaves its list null, not empty.
        return CurrentRouteModel(outputs, inputs)
    }

    override fun toJson(writer: JsonWriter, value_: CurrentRouteModel?) {
        // A null model is rejected here. Otherwise both keys are written every time, outputs first
        // and then inputs.
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("outputs")
        listAdapter.toJson(writer, value_.outputs)
        writer.name("inputs")
        listAdapter.toJson(writer, value_.inputs)
        writer.endObject()
    }

    override fun toString() = "GeneratedJsonAdapter(CurrentRouteModel)"


}
