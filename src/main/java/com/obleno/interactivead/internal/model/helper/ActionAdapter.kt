/*
 * Converts ActionTypeData to and from JSON for Moshi, choosing the params class from the action's
 * "id". fromJson first scans a peeked copy of the object for "id", so that key may appear in any
 * position. It then reads "params", "notifications" and "trackingEvents" from the real reader,
 * sending params to the class that matches the id. Keys missing from the input keep the defaults
 * of a fresh ActionTypeData. toJson writes all four keys and picks the params adapter from the
 * stored id.
 */
package com.obleno.interactivead.internal.model.helper

import com.obleno.interactivead.internal.action.Action
import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.interactivead.internal.model.BrowseParams
import com.obleno.interactivead.internal.model.CalendarParams
import com.obleno.interactivead.internal.model.CallParams
import com.obleno.interactivead.internal.model.DownloadImageParams
import com.obleno.interactivead.internal.model.DownloadPassParams
import com.obleno.interactivead.internal.model.InteractiveNotification
import com.obleno.interactivead.internal.model.NavigateParams
import com.obleno.interactivead.internal.model.Params
import com.obleno.interactivead.internal.model.PermissionParams
import com.obleno.interactivead.internal.model.PlayMediaFileParams
import com.obleno.interactivead.internal.model.SendEmailParams
import com.obleno.interactivead.internal.model.SkipParams
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.Types
import java.util.Locale

internal class ActionAdapter {
    /**
     * The adapters for params, notifications and strings all come from this instance, so
     * DataToStringAdapter applies to each of them wherever their types call for it.
     */
    var moshi: Moshi = Moshi.Builder().add(DataToStringAdapter()).build()

    val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java)
    val notificationsAdapter: JsonAdapter<Map<String, InteractiveNotification>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, InteractiveNotification::class.java))

    init {
        // The result is not kept; tracking events are handled by trackingEventsAdapter.
        moshi.adapter<Map<String, List<String>>>(
            Types.newParameterizedType(Map::class.java, String::class.java,
                Types.newParameterizedType(List::class.java, String::class.java))
        )
    }

    /**
     * Handles the trackingEvents map in both directions.
     */
    val trackingEventsAdapter = TrackingEventsAdapter()
    /**
     * Used only on the peeked pass that finds the id.
     */
    val options: JsonReader.Options = JsonReader.Options.of("id")
    /**
     * This list has no "id", so on the second pass "id" falls into the -1 branch and is skipped.
     * Indices 0 to 2 match the branches below.
     */
    val paramsOptions: JsonReader.Options = JsonReader.Options.of("params", "notifications", "trackingEvents")


    @FromJson
    fun fromJson(reader: JsonReader): ActionTypeData {
        // This sets leniency on the caller's reader, and it stays on after the method returns.
        reader.isLenient = true
        val actionTypeData = ActionTypeData()

        // peekJson reads ahead without consuming anything, so "id" is found even when it comes
        // after "params". The real reader stays at the start of the object for the second pass.
        val peek = reader.peekJson()
        peek.beginObject()
        var actionId: Action.ActionId? = null
        while (peek.hasNext()) {
            when (peek.selectName(options)) {
                0 -> {
                    // Any JSON value is turned into text. A number such as 3 becomes "3.0" because
                    // readJsonValue yields a Double, and JSON null becomes "null".
                    val id = peek.readJsonValue().toString()
                    // Matching ignores case and uses Locale.ROOT, so the result does not depend on
                    // the device locale. Text that matches no ActionId gives NONE, while a missing
                    // "id" leaves actionId null. If "id" appears more than once, the last one
                    // wins.
                    actionId = when (id.lowercase(Locale.ROOT)) {
                        Action.ActionId.CALL.value.lowercase(Locale.ROOT) -> Action.ActionId.CALL
                        Action.ActionId.BROWSE.value.lowercase(Locale.ROOT) -> Action.ActionId.BROWSE
                        Action.ActionId.NAVIGATE.value.lowercase(Locale.ROOT) -> Action.ActionId.NAVIGATE
                        Action.ActionId.DOWNLOAD_PASS_FILE.value.lowercase(Locale.ROOT) -> Action.ActionId.DOWNLOAD_PASS_FILE
                        Action.ActionId.DOWNLOAD_IMAGE_FILE.value.lowercase(Locale.ROOT) -> Action.ActionId.DOWNLOAD_IMAGE_FILE
                        Action.ActionId.SEND_EMAIL.value.lowercase(Locale.ROOT) -> Action.ActionId.SEND_EMAIL
                        Action.ActionId.CALENDAR.value.lowercase(Locale.ROOT) -> Action.ActionId.CALENDAR
                        Action.ActionId.SKIP.value.lowercase(Locale.ROOT) -> Action.ActionId.SKIP
                        Action.ActionId.PLAY_MEDIA_FILE.value.lowercase(Locale.ROOT) -> Action.ActionId.PLAY_MEDIA_FILE
                        Action.ActionId.PERMISSION.value.lowercase(Locale.ROOT) -> Action.ActionId.PERMISSION
                        Action.ActionId.IN_APP_NOTIFICATION_DISMISS.value.lowercase(Locale.ROOT) -> Action.ActionId.IN_APP_NOTIFICATION_DISMISS
                        else -> Action.ActionId.NONE
                    }
                }
                -1 -> {
                    peek.skipName()
                    peek.skipValue()
                }
            }
        }
        peek.endObject()
        // Each flag separates an absent key, which keeps the ActionTypeData default, from a
        // present key, which overrides the default even when the parsed value is null.
        var isParamsSet = false
        var params: Params? = null
        var isMappedNotificationsSet = false
        var mappedNotifications: Map<String, InteractiveNotification>? = null
        var isTrackingEventsSet = false
        var trackingEvents: Map<String, List<String>>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(paramsOptions)) {
                0 -> {
                    isParamsSet = true
                    // Depends on actionId having been set during the peeked pass.
                    when (actionId) {
                        Action.ActionId.CALL -> {
                            params = moshi.adapter(CallParams::class.java).fromJson(reader)
                        }
                        Action.ActionId.BROWSE -> {
                            params = moshi.adapter(BrowseParams::class.java).fromJson(reader)
                        }
                        Action.ActionId.NAVIGATE -> {
                            params = moshi.adapter(NavigateParams::class.java).fromJson(reader)
                        }
                        Action.ActionId.DOWNLOAD_PASS_FILE -> {
                            params = moshi.adapter(DownloadPassParams::class.java).fromJson(reader)
                        }
                        Action.ActionId.DOWNLOAD_IMAGE_FILE -> {
                            params = moshi.adapter(DownloadImageParams::class.java).fromJson(reader)
                        }
                        Action.ActionId.SEND_EMAIL -> {
                            params = moshi.adapter(SendEmailParams::class.java).fromJson(reader)
                        }
                        Action.ActionId.CALENDAR -> {
                            params = moshi.adapter(CalendarParams::class.java).fromJson(reader)
                        }
                        Action.ActionId.SKIP -> {
                            params = moshi.adapter(SkipParams::class.java).fromJson(reader)
                        }
                        Action.ActionId.PLAY_MEDIA_FILE -> {
                            params = moshi.adapter(PlayMediaFileParams::class.java).fromJson(reader)
                        }
                        Action.ActionId.PERMISSION -> {
                            params = moshi.adapter(PermissionParams::class.java).fromJson(reader)
                        }
                        Action.ActionId.IN_APP_NOTIFICATION_DISMISS -> {
                            // No params type for this action; the value is skipped.
                            params = null
                            reader.skipValue()
                        }
                        Action.ActionId.NONE -> {
                            params = null
                            reader.skipValue()
                        }
                        // There was no "id" key at all, so the params value is skipped and params
                        // becomes null.
                        null -> {
                            params = null
                            reader.skipValue()
                        }
                    }
                }
                1 -> {
                    mappedNotifications = notificationsAdapter.fromJson(reader)
                    isMappedNotificationsSet = true
                }
                2 -> {
                    isTrackingEventsSet = true
                    trackingEvents = trackingEventsAdapter.fromJson(reader)
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Example: for {"id":"x","params":{}} where "x" is not a known id, the result has id NONE,
        // params null because the key was present, and the default notifications and
        // trackingEvents.
        return actionTypeData.copy(
                id = actionId ?: actionTypeData.id,
                params = if (!isParamsSet) actionTypeData.params else params,
                notifications = if (!isMappedNotificationsSet) actionTypeData.notifications else mappedNotifications,
                trackingEvents = if (!isTrackingEventsSet) actionTypeData.trackingEvents else trackingEvents
        )

    }

    @ToJson
    fun toJson(writer: JsonWriter, value: ActionTypeData?) {
        // Unlike the TapTapParams adapter, this writes a null value as JSON null.
        if (value == null) {
            writer.nullValue()
            return
        }

        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id.value)
        writer.name("params")
        // Each as? cast yields null when the stored params are not the class the id names, so a
        // mismatched object is never handed to another class's adapter.
        when (value.id) {
            Action.ActionId.CALL -> {
                moshi.adapter(CallParams::class.java).toJson(writer, value.params as? CallParams)
            }
            Action.ActionId.BROWSE -> {
                moshi.adapter(BrowseParams::class.java).toJson(writer, value.params as? BrowseParams)
            }
            Action.ActionId.NAVIGATE -> {
                moshi.adapter(NavigateParams::class.java).toJson(writer, value.params as? NavigateParams)
            }
            Action.ActionId.DOWNLOAD_PASS_FILE -> {
                moshi.adapter(DownloadPassParams::class.java).toJson(writer, value.params as? DownloadPassParams)
            }
            Action.ActionId.DOWNLOAD_IMAGE_FILE -> {
                moshi.adapter(DownloadImageParams::class.java).toJson(writer, value.params as? DownloadImageParams)
            }
            Action.ActionId.SEND_EMAIL -> {
                moshi.adapter(SendEmailParams::class.java).toJson(writer, value.params as? SendEmailParams)
            }
            Action.ActionId.CALENDAR -> {
                moshi.adapter(CalendarParams::class.java).toJson(writer, value.params as? CalendarParams)
            }
            Action.ActionId.PLAY_MEDIA_FILE -> {
                moshi.adapter(PlayMediaFileParams::class.java).toJson(writer, value.params as? PlayMediaFileParams)
            }
            Action.ActionId.PERMISSION -> {
                moshi.adapter(PermissionParams::class.java).toJson(writer, value.params as? PermissionParams)
            }
            Action.ActionId.SKIP -> {
                moshi.adapter(SkipParams::class.java).toJson(writer, value.params as? SkipParams)
            }
            // These ids have no params class of their own here, so their value goes through the
            // adapter for the base Params type.
            Action.ActionId.IN_APP_NOTIFICATION_DISMISS -> {
                moshi.adapter(Params::class.java).toJson(writer, value.params)
            }
            Action.ActionId.NONE -> {
                moshi.adapter(Params::class.java).toJson(writer, value.params)
            }
        }

        // Both keys are always written, using the same adapters that fromJson reads them with.
        writer.name("notifications")
        notificationsAdapter.toJson(writer, value.notifications)
        writer.name("trackingEvents")
        trackingEventsAdapter.toJson(writer, value.trackingEvents)
        writer.endObject()
    }
}
