/*
 * Converts PrivacyRegulationsModel to and from a JSON object with the keys GDPRConsentValue and
 * CCPAConsentValue, both read and written by one String adapter. While reading, a bit mask records
 * which keys appeared. When both appeared, the plain constructor is called. Otherwise a
 * default-argument constructor is found by reflection, cached, and given the mask so that missing
 * values take the class defaults.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PrivacyRegulationsModelJsonAdapter(moshi: Moshi) :
    JsonAdapter<PrivacyRegulationsModel>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "GDPRConsentValue",
        "CCPAConsentValue"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java, emptySet(), "gdprConsentValue"
    )

    @Volatile
    private var constructorRef: Constructor<PrivacyRegulationsModel>? = null

    override fun fromJson(reader: JsonReader): PrivacyRegulationsModel {
        var gdprConsentValue: String? = null
        var ccpaConsentValue: String? = null

        // Each cleared bit marks a parameter that was read from the JSON.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    gdprConsentValue = stringAdapter.fromJson(reader)
                      // Bit 0 is cleared even when the JSON value is null, so an explicit null is
                      // passed on and does not fall back to a default.
                      mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    ccpaConsentValue = stringAdapter.fromJson(reader)
                      mask = mask and 0xfffffffd.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // When both keys were read, only bits 0 and 1 are clear: -1 and 0xfffffffe and 0xfffffffd
        // gives 0xfffffffc.
        if (mask == 0xfffffffc.toInt()) {
            // All parameters are present
            return PrivacyRegulationsModel(
                gdprConsentValue =
                    gdprConsentValue,
                ccpaConsentValue =
                    ccpaConsentValue
            )
        } else {
            val localConstructorRef = constructorRef
            val constructor: Constructor<PrivacyRegulationsModel>
            if (localConstructorRef == null) {
                // Kotlin's synthetic constructor takes the two values, then the mask, whose set
                // bits select defaults, then a marker passed as null. With only GDPRConsentValue
                // present the mask is 0xfffffffe, so bit 1 makes the CCPA value use its default.
                constructor = PrivacyRegulationsModel::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                // Concurrent first calls may each look up the constructor; the last write is kept.
                this.constructorRef = constructor
            } else {
                constructor = localConstructorRef
            }
            return constructor.newInstance(
                gdprConsentValue,
                ccpaConsentValue,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: PrivacyRegulationsModel?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // These key names match the options table, so the output reads back through fromJson.
        writer.name("GDPRConsentValue")
        stringAdapter.toJson(writer, value.gdprConsentValue)
        writer.name("CCPAConsentValue")
        stringAdapter.toJson(writer, value.ccpaConsentValue)
        writer.endObject()
    }

    override fun toString(): String {
        // The capacity of 45 equals the length of the finished text.
        return buildString(45) {
            append("GeneratedJsonAdapter(").append("PrivacyRegulationsModel")
            append(')')
        }
    }
}
