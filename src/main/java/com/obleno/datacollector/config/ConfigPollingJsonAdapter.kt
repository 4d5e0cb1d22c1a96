/*
 * Converts ConfigPolling to and from a four-key JSON object, using Moshi adapters fetched once in
 * the constructor. fromJson reads keys in any order into locals and clears one bit of mask0 for
 * each key it sees. The mask then picks the plain constructor when all keys appeared, or otherwise
 * a cached reflective call to Kotlin's default-argument constructor, which fills in declared
 * defaults for absent keys. toJson writes all four keys in a fixed order.
 */
package com.obleno.datacollector.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ConfigPollingJsonAdapter(moshi: Moshi) : JsonAdapter<ConfigPolling>() {
    /**
     * List position is the index selectName returns; the when branches and mask bits 0 to 3 follow
     * this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("enabled", "dataFormat",
            "uploadInterval", "adBreakInterval")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
            "enabled")

    private val dataFormatAdapter: JsonAdapter<DataFormatEnum> =
            moshi.adapter(DataFormatEnum::class.java, emptySet(), "dataFormat")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(),
            "uploadInterval")

    /**
     * Caches the reflective constructor after its first lookup; a race between threads only
     * repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<ConfigPolling>? = null

    public override fun fromJson(reader: JsonReader): ConfigPolling {
        var enabled: Boolean = false
        var dataFormat: DataFormatEnum? = null
        var uploadInterval: Double = 0.0
        var adBreakInterval: Double = 0.0
        // Starts with every bit set; a bit still set at the end tells the default-argument
        // constructor to use that parameter's default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unrecognised keys are dropped together with their values.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    val _result = booleanAdapter.fromJson(reader)
                    // An explicit JSON null is rejected here instead of falling back to the
                    // default.
                    enabled = _result ?: throw
                            Util.unexpectedNull("enabled", "enabled", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    dataFormat = dataFormatAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("dataFormat", "dataFormat", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    uploadInterval = doubleAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("uploadInterval", "uploadInterval", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    adBreakInterval = doubleAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("adBreakInterval", "adBreakInterval", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffff0 means bits 0 to 3 were all cleared, so every key was present and dataFormat
        // is non-null for the cast.
        if (mask0 == 0xfffffff0.toInt()) {
            return ConfigPolling(
                    enabled = enabled,
                    dataFormat = dataFormat as DataFormatEnum,
                    uploadInterval = uploadInterval,
                    adBreakInterval = adBreakInterval
            )
        } else {
            // Example: {"enabled":true} leaves mask0 = 0xfffffffe, so bits 1 to 3 stay set and the
            // defaults for dataFormat and both intervals replace the null and 0.0 placeholders
            // passed below.
            val localConstructor: Constructor<ConfigPolling> = this.constructorRef ?:
                    ConfigPolling::class.java.getDeclaredConstructor(Boolean::class.java,
                    DataFormatEnum::class.java, Double::class.java, Double::class.java, Int::class.java,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The trailing null fills the constructor's marker parameter.
            return localConstructor.newInstance(enabled, dataFormat, uploadInterval, adBreakInterval,
                    mask0, null)
        }
    }

    public override fun toJson(writer: JsonWriter, value_: ConfigPolling?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("enabled")
        booleanAdapter.toJson(writer, value_.enabled)
        writer.name("dataFormat")
        dataFormatAdapter.toJson(writer, value_.dataFormat)
        writer.name("uploadInterval")
        doubleAdapter.toJson(writer, value_.uploadInterval)
        writer.name("adBreakInterval")
        doubleAdapter.toJson(writer, value_.adBreakInterval)
        writer.endObject()
    }

    public override fun toString(): String = buildString(35) {
            append("GeneratedJsonAdapter(").append("ConfigPolling").append(')')
    }
}
