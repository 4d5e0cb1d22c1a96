/*
 * Reads and writes StorageInfoModel as a JSON object keyed by the four capitalized storage names.
 * fromJson walks the object once, matching each key against options by index. Every matched value
 * goes through one shared nullable Long adapter. toJson writes the same four keys in a fixed order
 * with that adapter. Unlisted keys are skipped, and a key absent from the input leaves its
 * property null.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class StorageInfoModelJsonAdapter(
    moshi: Moshi
) : JsonAdapter<StorageInfoModel>() {

    /**
     * The index order here must match the when branches in fromJson: 0 is AvailableInternalStorage
     * and 3 is TotalExternalStorage.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "AvailableInternalStorage",
        "TotalInternalStorage",
        "AvailableExternalStorage",
        "TotalExternalStorage"
    )

    /**
     * Only one field name is passed here, but the same adapter reads and writes all four
     * properties.
     */
    private val longAdapter: JsonAdapter<Long?> = moshi.adapter(
        Long::class.javaObjectType,
        emptySet(),
        "availableInternalStorage"
    )

    override fun fromJson(reader: JsonReader): StorageInfoModel {
        var availableInternalStorage: Long? = null
        var totalInternalStorage: Long? = null
        var availableExternalStorage: Long? = null
        var totalExternalStorage: Long? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for an unknown key without consuming it, so skipName must run
            // before skipValue. A repeated key overwrites the earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 ->
                    availableInternalStorage = longAdapter.fromJson(reader)

                1 ->
                    totalInternalStorage = longAdapter.fromJson(reader)

                2 ->
                    availableExternalStorage = longAdapter.fromJson(reader)

                3 ->
                    totalExternalStorage = longAdapter.fromJson(reader)

            }
        }
        reader.endObject()
        // No key is required, so an empty object {} yields a model with all four properties null.
        return StorageInfoModel(
            availableInternalStorage = availableInternalStorage,
            totalInternalStorage = totalInternalStorage,
            availableExternalStorage = availableExternalStorage,
            totalExternalStorage = totalExternalStorage
        )
    }

    override fun toJson(writer: JsonWriter, value_: StorageInfoModel?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("AvailableInternalStorage")
        longAdapter.toJson(writer, value_.availableInternalStorage)
        writer.name("TotalInternalStorage")
        longAdapter.toJson(writer, value_.totalInternalStorage)
        writer.name("AvailableExternalStorage")
        longAdapter.toJson(writer, value_.availableExternalStorage)
        writer.name("TotalExternalStorage")
        longAdapter.toJson(writer, value_.totalExternalStorage)
        writer.endObject()
    }

    /**
     * 38 is only the builder's starting capacity, equal to the label's length: 21 characters for
     * the prefix, 16 for the type name and 1 for the parenthesis.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("StorageInfoModel").append(')')
    }
}
