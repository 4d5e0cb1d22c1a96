/*
 * Defines what an ad interaction looks like: ActionFactory picks a concrete action from the
 * ActionId in parsed ActionTypeData, a caller sets listener and calls start(), and the action
 * reports back through ActionListener. Each ActionId carries the string name used for it in data.
 * The listener is held through a WeakReference, so an action never keeps its observer alive on its
 * own.
 */
package com.obleno.interactivead.internal.action

import android.net.Uri
import com.obleno.interactivead.InteractivityEvent
import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.obfuscated.action.BrowseAction
import com.obleno.obfuscated.action.CallAction
import com.obleno.obfuscated.action.CalendarAction
import com.obleno.obfuscated.action.DownloadImageFileAction
import com.obleno.obfuscated.action.DownloadPassFileAction
import com.obleno.obfuscated.action.NavigateAction
import com.obleno.obfuscated.action.PermissionAction
import com.obleno.obfuscated.action.PlayMediaFileAction
import com.obleno.obfuscated.action.SendEmailAction
import com.obleno.obfuscated.action.SkipAction
import com.obleno.obfuscated.tracking.TrackingEvent
import java.lang.ref.WeakReference

internal interface Action {

    /**
     * NONE is the default id in ActionTypeData, so data that carries no id ends up with this
     * constant and the factory builds no action for it.
     */
    enum class ActionId(val value: String) {
        BROWSE( "browse"),
        CALENDAR( "calendar"),
        CALL( "call"),
        DOWNLOAD_IMAGE_FILE( "downloadImageFile"),
        DOWNLOAD_PASS_FILE( "downloadPassFile"),
        NAVIGATE( "navigate"),
        PERMISSION( "permission"),
        PLAY_MEDIA_FILE( "playMediaFile"),
        SEND_EMAIL( "sendEmail"),
        SKIP( "skip"),
        IN_APP_NOTIFICATION_DISMISS( "in-app-notification-dismiss"),
        NONE("none"),
    }

    /**
     * Lets an action report completion, internal events and tracking events to its owner; the
     * context map of actionTrackEvent defaults to null, so callers may leave it out.
     */
    interface ActionListener {
        fun actionDidFinish(action: Action)
        fun shouldOverrideCouponPresenting(url: Uri): Boolean
        fun actionInternalEvent(action: Action, event: InteractivityEvent)
        fun actionTrackEvent(action: Action, event: TrackingEvent, context: Map<String, String>? = null)
    }

    class ActionFactory {
        /**
         * Returns null when actionData is null and also for ids with no case below, namely
         * IN_APP_NOTIFICATION_DISMISS and NONE, so callers must handle a missing action. Each
         * action built here receives the whole ActionTypeData, not just its params.
         */
        fun build(actionData: ActionTypeData?): Action? {
            // The elvis return covers a null argument only; id itself is non-null in
            // ActionTypeData.
            val id = actionData?.id ?: return null

            if (actionData != null) {
                return when (id) {
                    ActionId.BROWSE -> BrowseAction(
                        data = actionData
                    )
                    ActionId.CALENDAR -> CalendarAction(
                        data = actionData
                    )
                    ActionId.CALL -> CallAction(
                        data = actionData
                    )
                    ActionId.DOWNLOAD_IMAGE_FILE -> DownloadImageFileAction(
                        data = actionData
                    )
                    ActionId.DOWNLOAD_PASS_FILE -> DownloadPassFileAction(
                        data = actionData
                    )
                    ActionId.NAVIGATE -> NavigateAction(
                        data = actionData
                    )
                    ActionId.PERMISSION -> PermissionAction(
                        data = actionData
                    )
                    ActionId.PLAY_MEDIA_FILE -> PlayMediaFileAction(
                        data = actionData
                    )
                    ActionId.SEND_EMAIL -> SendEmailAction(
                        data = actionData
                    )
                    ActionId.SKIP -> SkipAction(
                        data = actionData
                    )
                    else -> null
                }
            }

            return null
        }
    }

    /**
     * No value comes back from start(), so an action can report its results only through listener.
     */
    fun start()

    val actionTypeData: ActionTypeData
    /**
     * Mutable so the owner can attach or replace its observer; a null reference, or one whose
     * target has been collected, leaves the action with no listener to reach.
     */
    var listener: WeakReference<ActionListener>?
}
