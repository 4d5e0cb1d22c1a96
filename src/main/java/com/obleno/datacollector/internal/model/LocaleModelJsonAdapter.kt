/*
 * Converts LocaleModel to and from a JSON object with six keys using Moshi. fromJson reads keys in
 * any order into nullable locals, matching each name against the options table by index and
 * skipping unknown keys. It builds the model only after the closing brace, once every key has been
 * seen. toJson always writes all six keys in one fixed order. Both directions share the string and
 * int adapters obtained from the Moshi instance passed in at construction.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress(
    "DEPRECATION",
    "UnusedImport",
    "RedundantVisibilityModifier",
    "UNUSED_PARAMETER",
    "ClassName",
    "REDUNDANT_PROJECTION",
    "MemberVisibilityCanBePrivate",
    "PLATFORM_CLASS_MAPPED_TO_KOTLIN",
)
public class LocaleModelJsonAdapter(
    moshi: Moshi
) : JsonAdapter<LocaleModel>() {
    /**
     * The position of each name is the index selectName returns, so locale=0 through gmt=5;
     * reordering this list means renumbering the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("locale", "lang", "country",
        "currency", "dstOffset", "gmt")

    /**
     * A single string adapter serves all five string fields, not only locale.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "locale")

    /**
     * Looked up by the primitive int type, so a JSON value for dstOffset must be a number.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "dstOffset")

    /**
     * Each local starts null so an absent key can be told apart from a present one; for example
     * {"lang":"en"} leaves locale null and the build step throws missingProperty for "locale".
     */
    public override fun fromJson(reader: JsonReader): LocaleModel {
        var locale: String? = null
        var lang: String? = null
        var country: String? = null
        var currency: String? = null
        var dstOffset: Int? = null
        var gmt: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for any key throws unexpectedNull at once; a repeated key
                // simply overwrites the earlier value.
                0 -> locale = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("locale", "locale", reader)
                1 -> lang = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("lang", "lang", reader)
                2 -> country = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("country", "country", reader)
                3 -> currency = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("currency", "currency", reader)
                4 -> dstOffset = intAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("dstOffset", "dstOffset", reader)
                5 -> gmt = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("gmt", "gmt", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue must follow skipName so the reader moves past the unknown key's
                    // value and lands on the next name.
                    reader.skipValue()
                }
            }
        }
        // Presence checks happen only after the whole object is consumed, so a missing key is
        // reported after the closing brace.
        reader.endObject()
        // Fields are checked in this order and the first missing one is the one reported.
        return LocaleModel(
            locale = locale ?: throw Util.missingProperty("locale", "locale", reader),
            lang = lang ?: throw Util.missingProperty("lang", "lang", reader),
            country = country ?: throw Util.missingProperty("country", "country", reader),
            currency = currency ?: throw Util.missingProperty("currency", "currency", reader),
            dstOffset = dstOffset ?: throw Util.missingProperty("dstOffset", "dstOffset", reader),
            gmt = gmt ?: throw Util.missingProperty("gmt", "gmt", reader))
    }

    /**
     * A null value is rejected rather than written as JSON null; callers needing nulls must wrap
     * the adapter with nullSafe.
     */
    public override fun toJson(writer: JsonWriter, value: LocaleModel?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("locale")
        stringAdapter.toJson(writer, value.locale)
        writer.name("lang")
        stringAdapter.toJson(writer, value.lang)
        writer.name("country")
        stringAdapter.toJson(writer, value.country)
        writer.name("currency")
        stringAdapter.toJson(writer, value.currency)
        writer.name("dstOffset")
        intAdapter.toJson(writer, value.dstOffset)
        writer.name("gmt")
        stringAdapter.toJson(writer, value.gmt)
        writer.endObject()
    }

    /**
     * 33 is only the builder's initial capacity.
     */
    public override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("LocaleModel").append(')')
    }
}
