/*
 * Converts MultipleKeyWordParams to and from a JSON object with the keys triggerKeyword and
 * actionType. Each value is handed to a Moshi adapter that the constructor builds once and both
 * directions reuse. fromJson walks the object, matches each name to its index in the options
 * table, and skips unknown names. It then builds the result. toJson writes both keys in a fixed
 * order. Both fields are required: a JSON null or a missing key throws through Moshi's Util
 * helpers.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class MultipleKeyWordParamsJsonAdapter(moshi: Moshi) : JsonAdapter<MultipleKeyWordParams>() {
  /**
   * selectName returns positions in this list, 0 for triggerKeyword and 1 for actionType, so
   * reordering it means reordering the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("triggerKeyword",
      "actionType")

  /**
   * Reads and writes a JSON array of strings as List<String>.
   */
  private val triggerKeywordAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "triggerKeyword")

  /**
   * Handles the value stored under the JSON key actionType, which maps to the Kotlin property
   * action.
   */
  private val actionTypeAdapter: JsonAdapter<ActionTypeData> =
      moshi.adapter(ActionTypeData::class.java, emptySet(), "action")

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("MultipleKeyWordParams").append(')') }

  @Volatile
  private var constructorRef: Constructor<MultipleKeyWordParams>? = null

  override fun fromJson(reader: JsonReader): MultipleKeyWordParams {
    // The first constructor parameter is never read from JSON, so the mask stays at -1.
    val mask0 = -1
    var triggerKeyword0: List<String>? = null
    var action0: ActionTypeData? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null is rejected at once, and the error names both the Kotlin property and the
          // JSON key.
          triggerKeyword0 = triggerKeywordAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "triggerKeyword", "triggerKeyword", reader)
        }
        1 -> {
          // The error pairs the property name action with the JSON key actionType.
          action0 = actionTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("action",
              "actionType", reader)
        }
      }
    }

    reader.endObject()
    if (mask0 == 0xffffffff.toInt()) {
      // Missing keys are only caught here, after endObject, so an object that lacks a key is read
      // to its end before it fails.
      return MultipleKeyWordParams(
          triggerKeyword = triggerKeyword0 ?: throw Util.missingProperty("triggerKeyword",
              "triggerKeyword", reader),
          action = action0 ?: throw Util.missingProperty("action", "actionType", reader)
      )
    }

    val localConstructor: Constructor<MultipleKeyWordParams> = this.constructorRef
        ?: MultipleKeyWordParams::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
            List::class.java, ActionTypeData::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
        0,
        triggerKeyword0 ?: throw Util.missingProperty("triggerKeyword", "triggerKeyword", reader),
        action0 ?: throw Util.missingProperty("action", "actionType", reader),
        -1,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: MultipleKeyWordParams?) {
    if (value_ == null) {
    // Null values are refused; callers that must write null wrap the adapter with nullSafe().
    throw NullPointerException(
        "value_ was null! Wrap in .nullSafe() to write nullable values.")
  }
    writer.beginObject()
    writer.name("triggerKeyword")
    triggerKeywordAdapter.toJson(writer, value_.triggerKeyword)
    writer.name("actionType")
    actionTypeAdapter.toJson(writer, value_.action)
    writer.endObject()
  }
}
