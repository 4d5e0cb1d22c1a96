/*
 * Reads and writes ZCAnalyticsConnector as a JSON object with Moshi. fromJson walks the object's
 * names, matches each against options, reads its value with the string, int or double adapter, and
 * clears one bit of a mask per field it finds. The final mask decides between calling the
 * constructor directly and calling Kotlin's defaults constructor, which is found by reflection and
 * then cached. toJson always writes all six fields in a fixed order.
 */
package com.obleno.core.zc.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ZCAnalyticsConnectorJsonAdapter(moshi: Moshi) : JsonAdapter<ZCAnalyticsConnector>() {
    /**
     * The position of each name here is the index that selectName returns, and it also sets which
     * mask bit that field clears.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("region", "projectId",
        "accessKey", "secretAccessKey", "batchSize", "minimumSendInterval")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "region")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "batchSize")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
        emptySet(), "minimumSendInterval")

    /**
     * Caches the reflected defaults constructor so the lookup normally runs once per adapter; two
     * threads racing may each look it up and store the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<ZCAnalyticsConnector>? = null

    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("ZCAnalyticsConnector").append(')')
    }

    override fun fromJson(reader: JsonReader): ZCAnalyticsConnector {
        // These initial values are still passed to the defaults constructor when the field is
        // absent, but they are ignored there because the field's mask bit is still set.
        var batchSize: Int? = 0
        var minimumSendInterval: Double? = 0.0
        reader.beginObject()
        // Every bit starts set, meaning "use the default"; bit 0 is region and bit 5 is
        // minimumSendInterval.
        var mask: Int = -1
        var region: String? = null
        var projectId: String? = null
        var accessKey: String? = null
        var secretAccessKey: String? = null
        while (reader.hasNext()) {
            // Unknown names return -1 and are skipped together with their values. An explicit JSON
            // null on a known field throws instead of falling back to the default.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    region = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("region",
                        "region", reader)
                    // Clears bit 0, which marks region as supplied.
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    projectId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("projectId",
                        "projectId", reader)
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    accessKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accessKey",
                        "accessKey", reader)
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> {
                    secretAccessKey = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("secretAccessKey", "secretAccessKey", reader)
                    mask = mask and 0xfffffff7.toInt()
                }
                4 -> {
                    batchSize = intAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("batchSize", "batchSize", reader)
                    mask = mask and 0xffffffef.toInt()
                }
                5 -> {
                    minimumSendInterval = doubleAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("minimumSendInterval", "minimumSendInterval", reader)
                    mask = mask and 0xffffffdf.toInt()
                }
            }
        }
        reader.endObject()
        // All six bits are cleared only when every field appeared, leaving 0xffffffc0.
        if (mask == 0xffffffc0.toInt()) {
            // Every field was present, so the constructor is called directly without reflection
            return ZCAnalyticsConnector(
                region as String,
                projectId as String,
                accessKey as String,
                secretAccessKey as String,
                batchSize!!,
                minimumSendInterval!!
            )
        } else {
            // Parameter order is the four strings, batchSize, minimumSendInterval, the int mask
            // and the marker, matching Kotlin's synthetic defaults constructor.
            val localConstructor = this.constructorRef ?: ZCAnalyticsConnector::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java, String::class.java,
                Int::class.javaPrimitiveType, Double::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            // For example, if only region and batchSize were read, the mask is 0xffffffee, so
            // projectId, accessKey, secretAccessKey and minimumSendInterval take their declared
            // defaults.
            return localConstructor.newInstance(
                region,
                projectId,
                accessKey,
                secretAccessKey,
                batchSize,
                minimumSendInterval,
                mask,
                null
            )
        }
    }

    /**
     * This adapter does not accept a null value; a caller that needs to write null has to use
     * nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: ZCAnalyticsConnector?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("region")
        stringAdapter.toJson(writer, value_.region)
        writer.name("projectId")
        stringAdapter.toJson(writer, value_.projectId)
        writer.name("accessKey")
        stringAdapter.toJson(writer, value_.accessKey)
        writer.name("secretAccessKey")
        stringAdapter.toJson(writer, value_.secretAccessKey)
        writer.name("batchSize")
        intAdapter.toJson(writer, value_.batchSize)
        writer.name("minimumSendInterval")
        doubleAdapter.toJson(writer, value_.minimumSendInterval)
        writer.endObject()
    }
}
