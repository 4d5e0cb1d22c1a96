/*
 * Converts SelfDeclaredRequestModel to and from a JSON object with nine keys, all of them required
 * and non-null. fromJson walks the object key by key and matches each name against options. It
 * hands each value to one of four shared primitive adapters and keeps the results in local
 * nullable variables. Only after endObject does it check each variable and build the model. toJson
 * writes all nine keys in the same fixed order and spelling, so its output reads back through
 * fromJson.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SelfDeclaredRequestModelJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SelfDeclaredRequestModel>() {
    /**
     * The position in this list is the index that selectName returns, so the when branches 0 to 8
     * in fromJson depend on this order. Names are matched exactly, including case and the hyphens
     * in GDPR-Consent-Value.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ListenerID",
        "LimitAdTracking", "PlayerID", "InstallationID", "SchemaVersion", "ClientVersion",
        "Timestamp", "GDPR-Consent-Value", "selfDeclared")

    /**
     * One adapter serves all five String properties, and the name passed here is only the first of
     * them.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "listenerID")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "limitAdTracking")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "schemaVersion")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
        emptySet(), "timestamp")

    /**
     * A key repeated in the input overwrites the earlier value, so the last one wins. A JSON null
     * for any known key throws at once through Util.unexpectedNull. A key that is absent is only
     * noticed after the whole object has been read.
     */
    override fun fromJson(reader: JsonReader): SelfDeclaredRequestModel {
        var listenerID: String? = null
        var limitAdTracking: Boolean? = null
        var playerID: String? = null
        var installationID: String? = null
        var schemaVersion: Int? = null
        var clientVersion: String? = null
        var timestamp: Long? = null
        var gdprConsentValue: String? = null
        var selfDeclared: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    listenerID = stringAdapter.fromJson(reader)
                    if (listenerID == null) {
                        throw Util.unexpectedNull("listenerID", "ListenerID", reader)
                    }
                }

                1 -> {
                    limitAdTracking = booleanAdapter.fromJson(reader)
                    if (limitAdTracking == null) {
                        throw Util.unexpectedNull("limitAdTracking", "LimitAdTracking", reader)
                    }
                }

                2 -> {
                    playerID = stringAdapter.fromJson(reader)
                    if (playerID == null) {
                        throw Util.unexpectedNull("playerID", "PlayerID", reader)
                    }
                }

                3 -> {
                    installationID = stringAdapter.fromJson(reader)
                    if (installationID == null) {
                        throw Util.unexpectedNull("installationID", "InstallationID", reader)
                    }
                }

                4 -> {
                    // intAdapter was built for the primitive int type, so a number with a
                    // fraction, such as 1.5, is rejected here rather than truncated.
                    schemaVersion = intAdapter.fromJson(reader)
                    if (schemaVersion == null) {
                        throw Util.unexpectedNull("schemaVersion", "SchemaVersion", reader)
                    }
                }

                5 -> {
                    clientVersion = stringAdapter.fromJson(reader)
                    if (clientVersion == null) {
                        throw Util.unexpectedNull("clientVersion", "ClientVersion", reader)
                    }
                }

                6 -> {
                    timestamp = longAdapter.fromJson(reader)
                    if (timestamp == null) {
                        throw Util.unexpectedNull("timestamp", "Timestamp", reader)
                    }
                }

                7 -> {
                    gdprConsentValue = stringAdapter.fromJson(reader)
                    if (gdprConsentValue == null) {
                        throw Util.unexpectedNull("gdprConsentValue", "GDPR-Consent-Value", reader)
                    }
                }

                8 -> {
                    selfDeclared = stringAdapter.fromJson(reader)
                    if (selfDeclared == null) {
                        throw Util.unexpectedNull("selfDeclared", "selfDeclared", reader)
                    }
                }

                -1 -> {
                    // Keys not in options give -1, and both the name and the value are skipped.
                    // For example, an extra "Extra": 1 in the object is ignored instead of causing
                    // an error.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // These checks run in declaration order, so an object that lacks both PlayerID and
        // Timestamp reports PlayerID. Once all nine pass, the smart-cast values go straight into
        // the constructor.
        if (listenerID == null) {
            throw Util.missingProperty("listenerID", "ListenerID", reader)
        }
        if (limitAdTracking == null) {
            throw Util.missingProperty("limitAdTracking", "LimitAdTracking", reader)
        }
        if (playerID == null) {
            throw Util.missingProperty("playerID", "PlayerID", reader)
        }
        if (installationID == null) {
            throw Util.missingProperty("installationID", "InstallationID", reader)
        }
        if (schemaVersion == null) {
            throw Util.missingProperty("schemaVersion", "SchemaVersion", reader)
        }
        if (clientVersion == null) {
            throw Util.missingProperty("clientVersion", "ClientVersion", reader)
        }
        if (timestamp == null) {
            throw Util.missingProperty("timestamp", "Timestamp", reader)
        }
        if (gdprConsentValue == null) {
            throw Util.missingProperty("gdprConsentValue", "GDPR-Consent-Value", reader)
        }
        if (selfDeclared == null) {
            throw Util.missingProperty("selfDeclared", "selfDeclared", reader)
        }
        return SelfDeclaredRequestModel(
            listenerID = listenerID,
            limitAdTracking = limitAdTracking,
            playerID = playerID,
            installationID = installationID,
            schemaVersion = schemaVersion,
            clientVersion = clientVersion,
            timestamp = timestamp,
            gdprConsentValue = gdprConsentValue,
            selfDeclared = selfDeclared
        )
    }

    /**
     * A null model is refused rather than written, and the message points to nullSafe() for
     * nullable use. Keys go out in the same order and spelling as options, so the output parses
     * back through fromJson.
     */
    override fun toJson(writer: JsonWriter, value_: SelfDeclaredRequestModel?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ListenerID")
        stringAdapter.toJson(writer, value_.listenerID)
        writer.name("LimitAdTracking")
        booleanAdapter.toJson(writer, value_.limitAdTracking)
        writer.name("PlayerID")
        stringAdapter.toJson(writer, value_.playerID)
        writer.name("InstallationID")
        stringAdapter.toJson(writer, value_.installationID)
        writer.name("SchemaVersion")
        intAdapter.toJson(writer, value_.schemaVersion)
        writer.name("ClientVersion")
        stringAdapter.toJson(writer, value_.clientVersion)
        writer.name("Timestamp")
        longAdapter.toJson(writer, value_.timestamp)
        writer.name("GDPR-Consent-Value")
        stringAdapter.toJson(writer, value_.gdprConsentValue)
        writer.name("selfDeclared")
        stringAdapter.toJson(writer, value_.selfDeclared)
        writer.endObject()
    }

    override fun toString(): String {
        // The capacity of 46 is the exact length of the result: 21 characters for
        // "GeneratedJsonAdapter(", 24 for the model name and 1 for the closing parenthesis.
        return buildString(46) {
            append("GeneratedJsonAdapter(").append("SelfDeclaredRequestModel")
            append(')')
        }
    }
}
