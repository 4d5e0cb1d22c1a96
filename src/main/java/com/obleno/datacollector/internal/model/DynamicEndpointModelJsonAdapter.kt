/*
 * Reads and writes DynamicEndpointModel as a JSON object. headerFields and firstEntryEpoch are
 * required, while acc and gyro may be absent and then stay null. Each field has its own adapter,
 * except acc and gyro, which share one list adapter.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class DynamicEndpointModelJsonAdapter(moshi: Moshi) : JsonAdapter<DynamicEndpointModel>() {
    private val options: JsonReader.Options = JsonReader.Options.of("headerFields", "firstEntryEpoch", "acc", "gyro")

    private val headerFieldsAdapter: JsonAdapter<HeaderFieldsModel> = moshi.adapter(HeaderFieldsModel::class.java, emptySet(), "headerFields")

    private val firstEntryEpochAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "firstEntryEpoch")

    private val sensorDataListAdapter: JsonAdapter<List<SensorDataModel>> = moshi.adapter(Types.newParameterizedType(MutableList::class.java, SensorDataModel::class.java), emptySet(), "acc")


    override fun fromJson(reader: JsonReader): DynamicEndpointModel {
        var headerFields: HeaderFieldsModel? = null
        // Nullable locals let the loop tell a key that never appeared from one that was read. The
        // two required fields are checked only after the object ends.
        var firstEntryEpoch: Long? = null
        var acc: List<SensorDataModel>? = null
        var gyro: List<SensorDataModel>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for a required field fails at once with
                    // unexpectedNull. A missing key fails later, with a different error.
                    headerFields = headerFieldsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("headerFields", "headerFields", reader)
                }
                1 -> {
                    firstEntryEpoch = firstEntryEpochAdapter.fromJson(reader) ?: throw Util.unexpectedNull("firstEntryEpoch", "firstEntryEpoch", reader)
                }
                2 -> acc = sensorDataListAdapter.fromJson(reader)
                3 -> gyro = sensorDataListAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    // An unknown key is skipped together with its value, so extra fields do not
                    // break parsing.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An absent required key fails here with missingProperty. For example, {"firstEntryEpoch":
        // 5} fails on headerFields, while acc and gyro pass through as null.
        return DynamicEndpointModel(
                    headerFields ?: throw Util.missingProperty("headerFields", "headerFields", reader),
                    firstEntryEpoch ?: throw Util.missingProperty("firstEntryEpoch", "firstEntryEpoch", reader),
                    acc,
                    gyro
                )
    }

    override fun toJson(writer: JsonWriter, value_: DynamicEndpointModel?) {

        // A null model throws instead of writing JSON null. A caller that needs null written must
        // wrap the adapter with nullSafe().
        @Suppress("SENSELESS_COMPARISON") if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("headerFields")
        headerFieldsAdapter.toJson(writer, value_.headerFields)
        writer.name("firstEntryEpoch")
        firstEntryEpochAdapter.toJson(writer, value_.firstEntryEpoch)
        // The acc and gyro names are written every time, whatever the lists hold.
        writer.name("acc")
        sensorDataListAdapter.toJson(writer, value_.acc)
        writer.name("gyro")
        sensorDataListAdapter.toJson(writer, value_.gyro)
        writer.endObject()
    }

    override fun toString() = "GeneratedJsonAdapter(DynamicEndpointModel)"


}
