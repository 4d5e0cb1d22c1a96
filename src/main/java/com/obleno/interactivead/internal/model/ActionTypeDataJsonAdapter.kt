/*
 * Reads and writes ActionTypeData with Moshi, handing each field to an adapter obtained from the
 * Moshi instance. fromJson keeps a bit mask of which of the four known keys appeared. When all
 * four are present it calls the primary constructor; otherwise it calls a defaults-aware
 * constructor, which it looks up by reflection and then caches. toJson writes a name for each of
 * the four fields.
 */
package com.obleno.interactivead.internal.model

import com.obleno.interactivead.internal.action.Action
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class ActionTypeDataJsonAdapter(
		moshi: Moshi
) : JsonAdapter<ActionTypeData>() {
	/**
	 * The index order here must match the when branches in fromJson: 0 id, 1 params, 2
	 * notifications, 3 trackingEvents.
	 */
	private val options: JsonReader.Options = JsonReader.Options.of("id", "params", "notifications", "trackingEvents")
	private val idAdapter: JsonAdapter<Action.ActionId> = moshi.adapter<Action.ActionId>(Action.ActionId::class.java, emptySet(), "id")
	private val paramsAdapter: JsonAdapter<Params?> = moshi.adapter<Params?>(Params::class.java, emptySet(),
			"params")
	/**
	 * newParameterizedType keeps the map's generic arguments, so values decode as
	 * InteractiveNotification instead of untyped maps.
	 */
	private val notificationsAdapter: JsonAdapter<Map<String, InteractiveNotification>?> =
			moshi.adapter<Map<String, InteractiveNotification>?>(Types.newParameterizedType(MutableMap::class.java, String::class.java, InteractiveNotification::class.java), emptySet(), "notifications")
	private val trackingEventsAdapter: JsonAdapter<Map<String, List<String>>?> =
			moshi.adapter<Map<String, List<String>>?>(Types.newParameterizedType(MutableMap::class.java, String::class.java, Types.newParameterizedType(MutableList::class.java, String::class.java)), emptySet(), "trackingEvents")
	/**
	 * Volatile so a constructor looked up on one thread is visible to others; two threads racing
	 * here only repeat the reflection.
	 */
	@Volatile
	private var constructorRef: Constructor<ActionTypeData>? = null
	override fun toString(): String {
		return buildString(36) {
			append("GeneratedJsonAdapter(").append("ActionTypeData").append(')')
		}
	}

	override fun fromJson(reader: JsonReader): ActionTypeData {
		var id: Action.ActionId? = null
		var params: Params? = null
		var notifications: Map<String, InteractiveNotification>? = null
		var trackingEvents: Map<String, List<String>>? = null
		// All bits start set; reading a key clears that key's bit, so any bit still set marks a
		// field that should take its default.
		var mask0 = -1
		reader.beginObject()
		while (reader.hasNext()) {
			when (reader.selectName(options)) {
				0 -> {
					// An explicit JSON null for id is rejected here, while a missing id still
					// falls back to NONE through the defaults-aware constructor.
					id = idAdapter.fromJson(reader) ?:
							throw Util.unexpectedNull("id", "id", reader)
					mask0 = mask0 and 0xfffffffe.toInt()
				}
				1 -> {
					params = paramsAdapter.fromJson(reader)
					mask0 = mask0 and 0xfffffffd.toInt()
				}
				2 -> {
					notifications = notificationsAdapter.fromJson(reader)
					mask0 = mask0 and 0xfffffffb.toInt()
				}
				3 -> {
					trackingEvents = trackingEventsAdapter.fromJson(reader)
					mask0 = mask0 and 0xfffffff7.toInt()
				}
				-1 -> {
					// Unknown keys are consumed and ignored, so extra fields in the payload do not
					// make parsing fail.
					reader.skipName()
					reader.skipValue()
				}
			}
		}
		reader.endObject()
		// Example: if only id and params appear, mask0 ends as 0xfffffffc rather than 0xfffffff0,
		// so the else branch runs and notifications and trackingEvents take their null defaults.
		return if (mask0 == 0xfffffff0.toInt()) {
			// Every property was read, so no default value is needed.
			ActionTypeData(id as Action.ActionId, params, notifications, trackingEvents)
		} else {
			// Kotlin provides this constructor for classes with default values: it takes the four
			// fields plus the mask and a marker, and the mask tells it which arguments to replace
			// with defaults.
			val localConstructor = constructorRef ?:
					ActionTypeData::class.java.getDeclaredConstructor(Action.ActionId::class.java, Params::class.java, Map::class.java, Map::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
						constructorRef = it
					}
			// The trailing null fills the marker parameter; id may be null here, and the
			// constructor then substitutes NONE because the bit for id is still set.
			localConstructor.newInstance(id, params, notifications, trackingEvents, mask0, null)
		}
	}

	override fun toJson(writer: JsonWriter, value: ActionTypeData?): Unit {
		// A null value is rejected rather than written as JSON null.
		if (value == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("id")
		idAdapter.toJson(writer, value.id)
		writer.name("params")
		paramsAdapter.toJson(writer, value.params)
		writer.name("notifications")
		notificationsAdapter.toJson(writer, value.notifications)
		writer.name("trackingEvents")
		trackingEventsAdapter.toJson(writer, value.trackingEvents)
		writer.endObject()
	}
}
