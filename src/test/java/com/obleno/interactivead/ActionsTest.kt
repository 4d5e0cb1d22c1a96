/*
 * Builds interactive-ad actions from JSON with the project's Moshi adapters, starts them with a
 * recording listener, and checks the intent each one launches or its other effect. run starts an
 * action, idles, and returns the next activity that was started. events gathers listener callbacks
 * as strings, in order. Downloads are checked on the shadow DownloadManager, and media on the
 * stream's player after a shake. Skip is checked through its timed events, and permission through
 * a PermissionActivity built from the returned intent. tearDown closes any InteractiveStream left
 * open.
 */
package com.obleno.interactivead

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract
import com.ad.core.AdSDK
import com.obleno.interactivead.internal.action.Action
import com.obleno.interactivead.internal.action.PermissionActivity
import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.interactivead.internal.model.helper.ActionAdapter
import com.obleno.interactivead.internal.model.helper.DataToStringAdapter
import com.obleno.obfuscated.tracking.TrackingEvent
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference
import stubserver.StubServerRunner

@RunWith(StubServerRunner::class)
class ActionsTest {

    private val events = mutableListOf<String>()
    /**
     * Records finish, internal events by name and tracking events by value; it never takes over
     * coupon presenting.
     */
    private val listener = object : Action.ActionListener {
        override fun actionDidFinish(action: Action) { events += "finish" }
        override fun shouldOverrideCouponPresenting(url: Uri) = false
        override fun actionInternalEvent(action: Action, event: InteractivityEvent) { events += event.name }
        override fun actionTrackEvent(action: Action, event: TrackingEvent, context: Map<String, String>?) { events += event.value }
    }

    private fun action(json: String): Action {
        AdSDK.applicationContext = app
        val moshi = Moshi.Builder().add(ActionAdapter()).add(DataToStringAdapter()).build()
        // The !! fails the test when the factory gives back null for the JSON.
        return Action.ActionFactory().build(moshi.adapter(ActionTypeData::class.java).fromJson(json))!!
    }

    private fun run(json: String): Intent? {
        // The action holds the listener only weakly; the field keeps it reachable while the action
        // runs.
        action(json).also { it.listener = WeakReference(listener) }.start()
        idle()
        return nextStartedActivity()
    }

    @After
    fun tearDown() = InteractiveStream.closeOpen()

    @Test
    fun eachActionStartsItsIntent() {
        assertEquals(Intent.ACTION_VIEW to "https://example.com",
            run("""{"id":"browse","params":{"url":"https://example.com"}}""")!!.let { it.action to it.dataString })
        // directCall true is expected to give ACTION_CALL.
        assertEquals(Intent.ACTION_CALL, run("""{"id":"call","params":{"number":"0123","directCall":true}}""")!!.action)

        // The end time is 3,600,000 ms, one hour, after the begin time; rFreq WEEKLY and rCount 3
        // must be joined into the RRULE FREQ=WEEKLY;COUNT=3.
        val calendar = run("""{"id":"calendar","params":{"beginTime":1700000000000,"endTime":1700003600000,
            "title":"Concert","eventLocation":"Paris","rFreq":"WEEKLY","rCount":"3"}}""")!!
        assertEquals(Intent.ACTION_INSERT to CalendarContract.Events.CONTENT_URI, calendar.action to calendar.data)
        assertEquals(1700000000000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals("Concert", calendar.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("FREQ=WEEKLY;COUNT=3", calendar.getStringExtra(CalendarContract.Events.RRULE))

        val mail = run("""{"id":"sendEmail","params":{"email":"a@example.com","subject":"Hi","content":"Text"}}""")!!
        assertEquals(Intent.ACTION_SENDTO to "mailto:a@example.com", mail.action to mail.dataString)
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        val navigate = run("""{"id":"navigate","params":{"latitude":48.8,"longitude":2.3,"label":"Venue"}}""")!!
        // Latitude, longitude and label are joined as 48.8,2.3(Venue), encoded, and put into the q
        // parameter of a geo:0,0 URI.
        assertEquals("geo:0,0?q=" + Uri.encode("48.8,2.3(Venue)"), navigate.dataString)
        // Only the last two events are checked, which belong to the navigate action just run.
        assertEquals(listOf("start", "finish"), events.takeLast(2))
    }

    @Test
    fun downloadsGoToTheDownloadManager() {
        run("""{"id":"downloadImageFile","params":{"imageURL":"http://127.0.0.1:8765/i.png","imageTitle":"Poster"}}""")
        run("""{"id":"downloadPassFile","params":{"passFileURL":"http://127.0.0.1:8765/p.pkpass","passMimeType":"application/vnd.apple.pkpass"}}""")
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(2, downloads.requestCount)
        // Request ids 0 through 2 are probed and missing ones are dropped; keying the requests by
        // URI makes the check independent of the order they were enqueued in.
        val requests = (0L..2L).mapNotNull { downloads.getRequest(it) }.map { shadowOf(it) }.associateBy { it.uri.toString() }
        assertEquals("Poster", requests.getValue("http://127.0.0.1:8765/i.png").title)
        assertEquals("application/vnd.apple.pkpass", requests.getValue("http://127.0.0.1:8765/p.pkpass").mimeType)
    }

    @Test
    fun mediaSkipAndPermissionTakeTheirOwnPaths() {
        addAccelerometer()
        val stream = InteractiveStream()
        // A shake gesture is bound to playMediaFile, so the shake below must load the media URL on
        // the stream's player.
        stream.playAd("""{"events":[{"method":{"id":"shake"},"actionType":{"id":"playMediaFile",
            "params":{"mediaFile":"http://127.0.0.1:8765/m.mp3","interactiveInfo":{"a":1}}}}]}""")
        shake()
        assertEquals("http://127.0.0.1:8765/m.mp3", stream.player.loaded.last())

        // With skipOffsetInMillis 1000, AD_WILL_BE_SKIPPED is recorded at once; SKIP_AD, start and
        // finish follow only after another 1000 ms of idling.
        run("""{"id":"skip","params":{"skipOffsetInMillis":1000}}""")
        assertEquals(listOf("AD_WILL_BE_SKIPPED"), events)
        idle(1000)
        assertEquals(listOf("AD_WILL_BE_SKIPPED", "SKIP_AD", "start", "finish"), events)

        // Cleared so the permission action's events are checked on their own.
        events.clear()
        val permission = run("""{"id":"permission","params":{"list":["${Manifest.permission.RECORD_AUDIO}"]}}""")!!
        // The returned intent drives a real activity lifecycle, and the permissions it requested
        // are then read from its shadow.
        val activity = Robolectric.buildActivity(PermissionActivity::class.java, permission).setup().get()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // Granting the request must make the action report start and finish and close the
        // activity.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf("start", "finish"), events)
        assertTrue(activity.isFinishing)
    }
}
