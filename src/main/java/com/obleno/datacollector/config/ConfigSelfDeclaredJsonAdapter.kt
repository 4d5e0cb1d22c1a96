/*
 * Reads and writes ConfigSelfDeclared as a JSON object with the keys enabled and dataFormat, using
 * Moshi's Boolean and DataFormatEnum adapters. Each key read in fromJson clears its bit in mask0.
 * With both keys present the plain constructor runs. Otherwise the Kotlin default-argument
 * constructor, looked up once by reflection and cached, supplies false or JSON for whatever is
 * missing. toJson emits both keys in a fixed order.
 */
package com.obleno.datacollector.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ConfigSelfDeclaredJsonAdapter(moshi: Moshi) : JsonAdapter<ConfigSelfDeclared>() {
    /**
     * Order sets selectName's indexes and thus which mask bit each key clears.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("enabled", "dataFormat")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
            "enabled")

    private val dataFormatAdapter: JsonAdapter<DataFormatEnum> =
            moshi.adapter(DataFormatEnum::class.java, emptySet(), "dataFormat")

    /**
     * Volatile cache for the reflective lookup; concurrent first calls at worst each perform it.
     */
    @Volatile
    private var constructorRef: Constructor<ConfigSelfDeclared>? = null

    public override fun fromJson(reader: JsonReader): ConfigSelfDeclared {
        var enabled: Boolean = false
        var dataFormat: DataFormatEnum? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Keys outside options are ignored with their values.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    val _result = booleanAdapter.fromJson(reader)
                    // A null value raises an error naming the field instead of defaulting.
                    enabled = _result ?: throw
                            Util.unexpectedNull("enabled", "enabled", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    dataFormat = dataFormatAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("dataFormat", "dataFormat", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
            }
        }
        reader.endObject()
        // Bits 0 and 1 both cleared means both keys appeared.
        if (mask0 == 0xfffffffc.toInt()) {
            return ConfigSelfDeclared(
                    enabled = enabled,
                    dataFormat = dataFormat as DataFormatEnum
            )
        } else {
            // Example: {"enabled":true} leaves mask0 = 0xfffffffe; bit 1 stays set, so dataFormat
            // defaults to JSON despite the null passed.
            val localConstructor: Constructor<ConfigSelfDeclared> = this.constructorRef ?:
                    ConfigSelfDeclared::class.java.getDeclaredConstructor(Boolean::class.java,
                    DataFormatEnum::class.java, Int::class.java,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            return localConstructor.newInstance(enabled, dataFormat, mask0, null)
        }
    }

    public override fun toJson(writer: JsonWriter, value_: ConfigSelfDeclared?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("enabled")
        booleanAdapter.toJson(writer, value_.enabled)
        writer.name("dataFormat")
        dataFormatAdapter.toJson(writer, value_.dataFormat)
        writer.endObject()
    }

    public override fun toString(): String = buildString(40) {
            append("GeneratedJsonAdapter(").append("ConfigSelfDeclared").append(')')
    }
}
