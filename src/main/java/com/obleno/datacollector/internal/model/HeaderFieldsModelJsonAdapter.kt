/*
 * Converts HeaderFieldsModel to and from a JSON object with the keys ListenerID, LimitAdTracking,
 * PlayerID, InstallationID, SchemaVersion, ClientVersion, Timestamp and privacyRegulations. The
 * constructor gets one Moshi adapter per value type, and fromJson and toJson both use those
 * adapters with the same key spellings, so a written object reads back to an equal model. Reading
 * gathers each value into a nullable local and builds the model only after the whole object is
 * read, so all eight keys are required.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class HeaderFieldsModelJsonAdapter(moshi: Moshi) :
  JsonAdapter<HeaderFieldsModel>() {

  /**
   * The order of this list sets the index that selectName returns in fromJson: 0 is ListenerID and
   * 7 is privacyRegulations. Reordering it means renumbering the when branches to match.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ListenerID", "LimitAdTracking",
      "PlayerID", "InstallationID", "SchemaVersion", "ClientVersion", "Timestamp",
      "privacyRegulations")

  /**
   * This one adapter serves ListenerID, PlayerID, InstallationID and ClientVersion, even though it
   * was requested under the name listenerID.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "listenerID")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "limitAdTracking")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "schemaVersion")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "timestamp")

  private val privacyRegulationsAdapter: JsonAdapter<PrivacyRegulationsModel> =
      moshi.adapter(PrivacyRegulationsModel::class.java, emptySet(), "privacyRegulations")

  override fun fromJson(reader: JsonReader): HeaderFieldsModel {
    var listenerID: String? = null
    var limitAdTracking: Boolean? = null
    var playerID: String? = null
    var installationID: String? = null
    var schemaVersion: Int? = null
    var clientVersion: String? = null
    var timestamp: Long? = null
    var privacyRegulations: PrivacyRegulationsModel? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the index of a known key, or -1. If a key appears twice, the later
      // value overwrites the earlier one.
      when (reader.selectName(options)) {
        // A key that is present but holds an explicit JSON null fails at once with unexpectedNull.
        // A key that never appears is a separate case, caught later by missingProperty.
        0 -> listenerID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("listenerID",
            "ListenerID", reader)
        1 -> limitAdTracking = booleanAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("limitAdTracking", "LimitAdTracking", reader)
        2 -> playerID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("playerID",
            "PlayerID", reader)
        3 -> installationID = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("installationID", "InstallationID", reader)
        4 -> schemaVersion = intAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("schemaVersion", "SchemaVersion", reader)
        5 -> clientVersion = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("clientVersion", "ClientVersion", reader)
        6 -> timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp",
            "Timestamp", reader)
        7 -> privacyRegulations = privacyRegulationsAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("privacyRegulations", "privacyRegulations", reader)
        -1 -> {
          // An unknown key is consumed together with its whole value, including any nested
          // objects, so extra fields do not stop parsing.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Any local still null here means its key never appeared. For example, an object without
    // Timestamp throws missingProperty for timestamp even when the other seven keys are valid.
    return HeaderFieldsModel(
        listenerID = listenerID ?: throw Util.missingProperty("listenerID", "ListenerID", reader),
        limitAdTracking = limitAdTracking ?: throw Util.missingProperty("limitAdTracking",
            "LimitAdTracking", reader),
        playerID = playerID ?: throw Util.missingProperty("playerID", "PlayerID", reader),
        installationID = installationID ?: throw Util.missingProperty("installationID",
            "InstallationID", reader),
        schemaVersion = schemaVersion ?: throw Util.missingProperty("schemaVersion",
            "SchemaVersion", reader),
        clientVersion = clientVersion ?: throw Util.missingProperty("clientVersion",
            "ClientVersion", reader),
        timestamp = timestamp ?: throw Util.missingProperty("timestamp", "Timestamp", reader),
        privacyRegulations = privacyRegulations ?: throw Util.missingProperty("privacyRegulations",
            "privacyRegulations", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: HeaderFieldsModel?) {
    // A null model is rejected rather than written as JSON null; a caller that needs null output
    // must wrap this adapter with nullSafe().
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Writes all eight keys in the same order and spelling as options, including the lowercase
    // privacyRegulations key, so the output parses back through fromJson.
    writer.beginObject()
    writer.name("ListenerID")
    stringAdapter.toJson(writer, value.listenerID)
    writer.name("LimitAdTracking")
    booleanAdapter.toJson(writer, value.limitAdTracking)
    writer.name("PlayerID")
    stringAdapter.toJson(writer, value.playerID)
    writer.name("InstallationID")
    stringAdapter.toJson(writer, value.installationID)
    writer.name("SchemaVersion")
    intAdapter.toJson(writer, value.schemaVersion)
    writer.name("ClientVersion")
    stringAdapter.toJson(writer, value.clientVersion)
    writer.name("Timestamp")
    longAdapter.toJson(writer, value.timestamp)
    writer.name("privacyRegulations")
    privacyRegulationsAdapter.toJson(writer, value.privacyRegulations)
    writer.endObject()
  }

  override fun toString(): String = buildString(39) {
    append("GeneratedJsonAdapter(").append("HeaderFieldsModel").append(')')
  }
}
