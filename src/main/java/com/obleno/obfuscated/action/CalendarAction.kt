/*
 * Fills a calendar insert intent from the action's CalendarParams, adding only the fields the ad
 * gives, and hands it to BaseAction.startIntent, which tracks START or ERROR and reports the
 * action finished.
 */
package com.obleno.obfuscated.action

import android.content.Intent
import android.provider.CalendarContract
import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.interactivead.internal.model.CalendarParams

/** Opens the calendar's insert screen filled with the event; rFreq/rCount make its recurrence rule. */
internal class CalendarAction(data: ActionTypeData) : BaseAction(data) {
    override fun start() {
        // Without CalendarParams nothing opens, but finished() still tells the listener the action
        // is over.
        val params = actionTypeData.params as? CalendarParams ?: return finished()
        val intent = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
        params.beginTime?.let { intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, it) }
        params.endTime?.let { intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, it) }
        params.allDay?.let { intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, it) }
        params.title?.let { intent.putExtra(CalendarContract.Events.TITLE, it) }
        params.description?.let { intent.putExtra(CalendarContract.Events.DESCRIPTION, it) }
        params.eventLocation?.let { intent.putExtra(CalendarContract.Events.EVENT_LOCATION, it) }
        params.mail?.let { intent.putExtra(Intent.EXTRA_EMAIL, it) }
        // Only the exact string "free" sets an availability; any other value leaves the calendar's
        // default.
        if (params.availability == "free") {
            intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE)
        }
        // For example rFreq WEEKLY with rCount 4 gives FREQ=WEEKLY;COUNT=4, and a null rCount
        // gives just FREQ=WEEKLY; a null rFreq adds no rule even when rCount is set.
        params.rFreq?.let { freq ->
            intent.putExtra(CalendarContract.Events.RRULE, "FREQ=$freq" + (params.rCount?.let { ";COUNT=$it" } ?: ""))
        }
        startIntent(intent)
    }
}
