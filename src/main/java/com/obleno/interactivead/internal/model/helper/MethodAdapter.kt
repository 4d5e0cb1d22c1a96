/*
 * Reads and writes MethodTypeData, whose params class depends on its id. Reading makes two passes
 * over one object: a peeked copy of the reader finds the id first, then the real reader decodes
 * params with the adapter for that id, along with notifications and trackingEvents. Fields missing
 * from the JSON keep the values of a default MethodTypeData. Writing picks the params adapter from
 * the id in the same way.
 */
package com.obleno.interactivead.internal.model.helper

import com.obleno.interactivead.internal.detection.Detector.DetectionId
import com.obleno.interactivead.internal.model.InAppNotificationParams
import com.obleno.interactivead.internal.model.InteractiveNotification
import com.obleno.interactivead.internal.model.MethodTypeData
import com.obleno.interactivead.internal.model.Params
import com.obleno.interactivead.internal.model.ShakeParams
import com.obleno.interactivead.internal.model.SpeechParams
import com.obleno.interactivead.internal.model.TapTapParams
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.Types
import java.util.Locale

internal class MethodAdapter {

    @FromJson
    fun fromJson(reader: JsonReader): MethodTypeData {
        reader.isLenient = true
        // The peeked reader reads ahead without consuming, so the real reader still stands at the
        // start of the object; for {"params":{...},"id":"shake"} the id is known before params are
        // parsed.
        val getTypeReader = reader.peekJson()
        var id: DetectionId? = null
        var params: Params? = null
        var notifications: Map<String, InteractiveNotification>? = null
        var trackingEvents: Map<String, List<String>>? = hashMapOf()

        // get the id of the method to be able to pick the type of params
        getTypeReader.beginObject()
        while (getTypeReader.hasNext()) {
            when (getTypeReader.selectName(idOptions)) {
                0 -> {
                    // Matching is case-insensitive, so "SHAKE" and "Shake" both give SHAKE.
                    val stringId = getTypeReader.readJsonValue().toString().lowercase(Locale.ROOT)
                    id = when (stringId) {
                        DetectionId.SHAKE.value.lowercase(Locale.ROOT) -> DetectionId.SHAKE
                        DetectionId.SPEECH.value.lowercase(Locale.ROOT) -> DetectionId.SPEECH
                        DetectionId.IN_APP_NOTIFICATION.value.lowercase(Locale.ROOT) -> DetectionId.IN_APP_NOTIFICATION
                        DetectionId.TAP_TAP.value.lowercase(Locale.ROOT) -> DetectionId.TAP_TAP
                        else -> {
                            // An unrecognised id becomes NONE, while an absent id leaves id null
                            // and later takes the default id.
                            DetectionId.NONE
                        }
                    }
                }
                else -> {
                    getTypeReader.skipName()
                    getTypeReader.skipValue()
                }
            }
        }
        getTypeReader.endObject()

        // These flags separate a key that is absent, which keeps the default, from a key that is
        // present, whose parsed value is used even when null.
        var paramsOverwritten = false
        var notificationOverwritten = false
        var trackingEventsOverwritten = false

        // get every fields based on the id type retrieved previously
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(paramsOptions)) {
                0 -> {
                    // The value is peeked so the check leaves it unread for the typed adapter;
                    // null or an empty string is skipped instead.
                    val paramPeekJsonValue = reader.peekJson().readJsonValue()
                    if (paramPeekJsonValue != null && paramPeekJsonValue.toString().isNotEmpty()) {
                        params = when (id) {
                            DetectionId.SHAKE -> moshi.adapter(ShakeParams::class.java).fromJson(reader)
                            DetectionId.SPEECH -> moshi.adapter(SpeechParams::class.java).fromJson(reader)
                            DetectionId.IN_APP_NOTIFICATION -> moshi.adapter(InAppNotificationParams::class.java)
                                .fromJson(reader)
                            DetectionId.TAP_TAP -> moshi.adapter(TapTapParams::class.java).fromJson(reader)
                            DetectionId.NONE -> null
                            null -> null
                        }
                    } else {
                        reader.skipValue()
                    }
                    // Set even when the value was skipped, so an empty or null params yields null
                    // rather than the default params.
                    paramsOverwritten = true
                }
                1 -> {
                    notifications = notificationsAdapter.fromJson(reader)
                    notificationOverwritten = true
                }
                2 -> {
                    trackingEvents = trackingEventsAdapter.fromJson(reader)
                    trackingEventsOverwritten = true
                }
                else -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Each field starts from a fresh default MethodTypeData and is replaced only when its key
        // was seen; trackingEvents uses !! because a seen key always carries the adapter's
        // non-null map.
        return MethodTypeData().copy(
            id = id ?: MethodTypeData().id,
            params = if (paramsOverwritten) params else MethodTypeData().params,
            notifications = if (notificationOverwritten) notifications else MethodTypeData().notifications,
            trackingEvents = if (trackingEventsOverwritten) trackingEvents!! else MethodTypeData().trackingEvents
        )
    }

    @ToJson
    fun toJson(writer: JsonWriter, value: MethodTypeData?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id.value)
        writer.name("params")
        when (value.id) {
            // Each branch casts params with as?, so params whose class does not match the id are
            // handed to the adapter as null.
            DetectionId.SHAKE -> moshi.adapter(ShakeParams::class.java).toJson(writer, value.params as? ShakeParams)
            DetectionId.SPEECH -> moshi.adapter(SpeechParams::class.java).toJson(writer, value.params as? SpeechParams)
            DetectionId.IN_APP_NOTIFICATION -> moshi.adapter(InAppNotificationParams::class.java)
                .toJson(writer, value.params as? InAppNotificationParams)
            DetectionId.TAP_TAP -> moshi.adapter(TapTapParams::class.java).toJson(writer, value.params as? TapTapParams)
            DetectionId.NONE -> moshi.adapter(Params::class.java).toJson(writer, value.params)
        }
        writer.name("notifications")
        notificationsAdapter.toJson(writer, value.notifications)
        writer.name("trackingEvents")
        trackingEventsAdapter.toJson(writer, value.trackingEvents)
        writer.endObject()
    }

    /**
     * Declared before the adapters below because property initializers run in declaration order
     * and they are built from it; reassigning it later changes only the per-call params adapters,
     * not stringAdapter or notificationsAdapter.
     */
    var moshi: Moshi = Moshi.Builder().add(DataToStringAdapter())
        .add(ActionAdapter())
        .build()

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java)

    private val notificationsAdapter: JsonAdapter<Map<String, InteractiveNotification>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, InteractiveNotification::class.java))

    private val trackingEventsAdapter = TrackingEventsAdapter()

    private val idOptions = JsonReader.Options.of("id")
    /**
     * selectName returns the position in this list, so the order must match branches 0, 1 and 2 in
     * fromJson.
     */
    private val paramsOptions = JsonReader.Options.of("params", "notifications", "trackingEvents")
}
