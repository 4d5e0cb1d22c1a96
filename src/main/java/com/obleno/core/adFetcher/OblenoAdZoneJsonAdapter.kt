/*
 * Reads and writes `OblenoAdZone` as a JSON object with the keys zoneId, maxAds and maxDuration.
 * `fromJson` matches each key against `options`, decodes it with its own delegate adapter and
 * clears a bit in a mask for each optional key it sees. It then builds the object with the primary
 * constructor or, when defaults are needed, with the Kotlin default-argument constructor. That
 * constructor is looked up once and cached in `constructorRef`. `toJson` always writes all three
 * keys in a fixed order.
 */
package com.obleno.core.adFetcher

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class OblenoAdZoneJsonAdapter(
    moshi: Moshi
) : JsonAdapter<OblenoAdZone>() {

    private val options: JsonReader.Options = JsonReader.Options.of("zoneId", "maxAds",
        "maxDuration")

    private val zoneIdAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "zoneId")

    private val maxAdsAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "maxAds")

    private val maxDurationAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
        emptySet(), "maxDuration")

    @Volatile
    private var constructorRef: Constructor<OblenoAdZone>? = null

    override fun fromJson(reader: JsonReader): OblenoAdZone {
        var zoneId: String? = null
        var maxAds: Int? = null
        var maxDuration: Long? = null

        // Starts with every bit set. Bit 1 stands for maxAds and bit 2 for maxDuration, and a
        // cleared bit means the key was present. For example, if only maxAds is seen, the mask
        // becomes 0xfffffffd.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for zoneId fails here. A zoneId that is absent altogether
                // fails later, when the object is built.
                0 -> zoneId = zoneIdAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("zoneId", "zoneId", reader)
                1 -> {
                    // A JSON null is accepted and still clears the bit, so an explicit null
                    // overrides the property's default.
                    maxAds = maxAdsAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    maxDuration = maxDurationAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys are skipped together with their values, so extra fields never
                    // fail parsing.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Both optional properties were read, so the primary constructor can be used
        if (mask0 == 0xfffffff9.toInt()) {
            return OblenoAdZone(
                zoneId = zoneId ?: throw Util.missingProperty("zoneId", "zoneId", reader),
                maxAds = maxAds,
                maxDuration = maxDuration
            )
        }
        // At least one optional key was absent. The mask is passed on so the constructor fills in
        // defaults for the still-set bits. The constructor lookup is reflective, so its result is
        // kept in `constructorRef` for later calls.
        val localConstructor: Constructor<OblenoAdZone> = this.constructorRef ?:
            OblenoAdZone::class.java.getDeclaredConstructor(String::class.java,
                Int::class.javaObjectType, Long::class.javaObjectType, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        return localConstructor.newInstance(
            zoneId ?: throw Util.missingProperty("zoneId", "zoneId", reader),
            maxAds,
            maxDuration,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: OblenoAdZone?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order whichever keys the input had.
        writer.beginObject()
        writer.name("zoneId")
        zoneIdAdapter.toJson(writer, value_.zoneId)
        writer.name("maxAds")
        maxAdsAdapter.toJson(writer, value_.maxAds)
        writer.name("maxDuration")
        maxDurationAdapter.toJson(writer, value_.maxDuration)
        writer.endObject()
    }

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("OblenoAdZone").append(')')
    }
}
