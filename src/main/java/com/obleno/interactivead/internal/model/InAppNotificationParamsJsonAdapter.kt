/*
 * Converts InAppNotificationParams to and from a JSON object with Moshi. The constructor resolves
 * one nested adapter per property type from the given Moshi instance. fromJson matches keys by
 * their position in nameOptions, hands each value to those adapters, and records in a bitmask
 * which defaulted parameters were present. It then calls either the plain constructor or a cached
 * reflective defaults constructor. toJson writes all eight properties back under the same keys, in
 * declaration order.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Generated Moshi adapter that reads and writes [InAppNotificationParams] as a JSON object.
 */
@Suppress("UncheckedCast")
@SuppressWarnings("all")
internal class InAppNotificationParamsJsonAdapter(moshi: Moshi) : JsonAdapter<InAppNotificationParams>() {
  /** Contains the JSON names of the properties read by this adapter. */
  private val nameOptions: JsonReader.Options = JsonReader.Options.of("layout",
          "title",
          "media",
          "text",
          "buttons",
          "extendableTimeInMillis",
          "initialInactivityTimeInMillis",
          "vibrate")
  /**
   * Each nested adapter is resolved once here and reused on every call; the third argument is the
   * property name Moshi uses when it reports a failure.
   */
  private val layoutAdapter: JsonAdapter<InAppLayout> = moshi.adapter(InAppLayout::class.java, emptySet(),
          "layout")
  private val inAppTitleAdapter: JsonAdapter<InAppTitle> = moshi.adapter(InAppTitle::class.java, emptySet(),
          "title")
  private val inAppMediaAdapter: JsonAdapter<InAppMedia> = moshi.adapter(InAppMedia::class.java, emptySet(),
          "media")
  private val inAppTextAdapter: JsonAdapter<InAppText> = moshi.adapter(InAppText::class.java, emptySet(),
          "inAppText")
  /**
   * Built from a parameterized List type so that each array element is decoded by the InAppButton
   * adapter rather than as an untyped value.
   */
  private val listOfInAppButtonAdapter: JsonAdapter<List<InAppButton>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, InAppButton::class.java), emptySet(),
          "buttons")
  /**
   * One Long adapter serves both timing fields; fromJson turns a null result into an error because
   * both fields are non-null.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
          "extendableTimeInMillis")
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
          "vibrate")
  /**
   * Holds the defaults constructor once reflection has found it. Volatile makes a cached value
   * visible across threads; concurrent first calls may each look it up, which only repeats the
   * lookup.
   */
  @Volatile
  private var constructorRef: Constructor<InAppNotificationParams>? = null

  /**
   * A capacity of 45 is exactly the length of the resulting string.
   */
  override fun toString(): String = buildString(45) {
    append("GeneratedJsonAdapter(").append("InAppNotificationParams").append(')')
  }

  /**
   * mask0 starts with every bit set, and bit i is cleared when the key for constructor parameter i
   * is read. A key that never appears therefore leaves its bit set.
   */
  override fun fromJson(reader: JsonReader): InAppNotificationParams {
    var mask0 = -1
    var layout: InAppLayout? = null
    var title: InAppTitle? = null
    var media: InAppMedia? = null
    var inAppText: InAppText? = null
    var buttons: List<InAppButton>? = null
    // Primitive locals need a placeholder. When their key is absent, the set mask bit makes the
    // defaults constructor use the declared default instead.
    var extendableTimeInMillis: Long = 0L
    var initialInactivityTimeInMillis: Long = 0L
    var vibrate: Boolean = false

    reader.beginObject()

    while (reader.hasNext()) {
      // selectName gives the key's index in nameOptions, or -1 for a key not listed there. A
      // repeated key overwrites the earlier value and clears the same bit again.
      when (reader.selectName(nameOptions)) {
        0 -> {
          // layout was declared non-null, so fail
          layout = layoutAdapter.fromJson(reader) ?:
                  throw Util.unexpectedNull("layout", "layout", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          title = inAppTitleAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          media = inAppMediaAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          inAppText = inAppTextAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        // buttons has no default, so it clears no bit and bit 4 stays set in every outcome. A
        // missing key is caught only after the object ends.
        4 -> {
          // buttons was declared non-null, so fail
          buttons = listOfInAppButtonAdapter.fromJson(reader) ?:
                  throw Util.unexpectedNull("buttons", "buttons", reader)
        }
        5 -> {
          // extendableTimeInMillis was declared non-null, so fail
          extendableTimeInMillis = longAdapter.fromJson(reader) ?:
                  throw Util.unexpectedNull("extendableTimeInMillis", "extendableTimeInMillis",
              reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          // initialInactivityTimeInMillis was declared non-null, so fail
          initialInactivityTimeInMillis = longAdapter.fromJson(reader) ?:
                  throw Util.unexpectedNull("initialInactivityTimeInMillis",
              "initialInactivityTimeInMillis", reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          // vibrate was declared non-null, so fail
          vibrate = booleanAdapter.fromJson(reader) ?:
                  throw Util.unexpectedNull("vibrate", "vibrate", reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }

    reader.endObject()

    // 0xffffff10 has bits 0-3 and 5-7 cleared and bit 4 set, so this branch runs only when all
    // seven defaulted keys appeared. Example: if only vibrate is missing, mask0 ends as
    // 0xffffff90; bit 7 is still set, so the reflective branch runs and vibrate gets its default
    // false.
    if (mask0 == 0xffffff10.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return InAppNotificationParams(
          layout = layout as InAppLayout,
          title = title,
          media = media,
          inAppText = inAppText,
          buttons = buttons ?: throw Util.missingProperty("buttons", "buttons", reader),
          extendableTimeInMillis = extendableTimeInMillis,
          initialInactivityTimeInMillis = initialInactivityTimeInMillis,
          vibrate = vibrate
        )
    } else {
      // Reflectively invokes the synthetic defaults constructor with the parsed values and the mask.
      // The constructor is cached to avoid repeated reflection lookups.
      val localConstructorRef:Constructor<InAppNotificationParams> = constructorRef ?:
              InAppNotificationParams::class.java.getDeclaredConstructor(InAppLayout::class.java,
                      InAppTitle::class.java,
                      InAppMedia::class.java,
                      InAppText::class.java,
                      List::class.java,
                      java.lang.Long.TYPE,
                      java.lang.Long.TYPE,
                      java.lang.Boolean.TYPE,
                      Integer.TYPE,
                      Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          // Storing the constructor means getDeclaredConstructor is normally called only on the
          // first parse that takes this branch.
          constructorRef = it
      }

      // Arguments follow the constructor's parameter order, then the mask, then null for the
      // marker parameter. buttons is checked here as well, so a missing buttons key fails in
      // either branch.
      return localConstructorRef.newInstance(
          layout,
          title,
          media,
          inAppText,
          buttons ?: throw Util.missingProperty("buttons", "buttons", reader),
          extendableTimeInMillis,
          initialInactivityTimeInMillis,
          vibrate,
          mask0,
          null
      )
    }
  }

  /**
   * Keys are written in declaration order. The property inAppText goes out under the key text, the
   * same key that fromJson reads it from.
   */
  override fun toJson(writer: JsonWriter, value_: InAppNotificationParams?) {
    // A null top-level value is rejected instead of being written as JSON null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("layout")
    layoutAdapter.toJson(writer, value_.layout)
    writer.name("title")
    inAppTitleAdapter.toJson(writer, value_.title)
    writer.name("media")
    inAppMediaAdapter.toJson(writer, value_.media)
    writer.name("text")
    inAppTextAdapter.toJson(writer, value_.inAppText)
    writer.name("buttons")
    listOfInAppButtonAdapter.toJson(writer, value_.buttons)
    writer.name("extendableTimeInMillis")
    longAdapter.toJson(writer, value_.extendableTimeInMillis)
    writer.name("initialInactivityTimeInMillis")
    longAdapter.toJson(writer, value_.initialInactivityTimeInMillis)
    writer.name("vibrate")
    booleanAdapter.toJson(writer, value_.vibrate)
    writer.endObject()
  }
}
