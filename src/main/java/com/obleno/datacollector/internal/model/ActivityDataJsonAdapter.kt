/*
 * Reads and writes ActivityData as a JSON object with the keys epoch, activities and
 * transitionType, each handled by an adapter from the Moshi instance. fromJson collects values in
 * nullable locals and skips unknown keys. epoch and activities are required, while transitionType
 * may be missing or null. toJson writes all three keys.
 */
package com.obleno.datacollector.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Moshi-generated JSON adapter for [ActivityData].
 */
internal class ActivityDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ActivityData>() {
  private val options: JsonReader.Options = JsonReader.Options.of("epoch", "activities",
      "transitionType")

  private val epochAdapter: JsonAdapter<Long> =
      moshi.adapter(Long::class.java, emptySet(), "epoch")

  private val activitiesAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "activities")

  private val transitionTypeAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "transitionType")

  override fun fromJson(reader: JsonReader): ActivityData {
    // Each local stays null until its key is read, which is how a missing required key is found
    // after the loop.
    var epoch: Long? = null
    var activities: String? = null
    var transitionType: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          epoch = epochAdapter.fromJson(reader)
          if (epoch == null) {
            // A key that is present but holds JSON null fails here with unexpectedNull, a separate
            // error from missingProperty for an absent key.
            throw Util.unexpectedNull("epoch", "epoch", reader)
          }
        }
        1 -> {
          activities = activitiesAdapter.fromJson(reader)
          if (activities == null) {
            throw Util.unexpectedNull("activities", "activities", reader)
          }
        }
        // There is no null check here, so an explicit null or a repeated key just replaces any
        // earlier value.
        2 -> transitionType = transitionTypeAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    return ActivityData(
        epoch = epoch ?: throw Util.missingProperty("epoch", "epoch",
            reader),
        activities = activities ?: throw Util.missingProperty("activities", "activities",
            reader),
        transitionType = transitionType
    )
  }

  override fun toJson(writer: JsonWriter, value: ActivityData?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("epoch")
    epochAdapter.toJson(writer, value.epoch)
    writer.name("activities")
    activitiesAdapter.toJson(writer, value.activities)
    writer.name("transitionType")
    // This key is written even when the value is null; whether it then appears depends on the
    // writer's null serialization setting.
    transitionTypeAdapter.toJson(writer, value.transitionType)
    writer.endObject()
  }

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("ActivityData").append(')')
  }
}
