/*
 * Checks MainActivity's update check by rewriting the stub server's version table for "nrj" and
 * then launching the activity. The activity's reaction is read in two places: the count of POST
 * requests to /update/push, and the alert dialog. That table is a static map shared by every test
 * in the process. The start method saves the "nrj" entry and the restore method puts it back, so
 * each test sees the server's own versions. In these tests a push is sent at once when no update
 * is offered, and it is held back until the optional-update dialog is accepted.
 */
package fr.synonia.nrj.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import fr.synonia.nrj.R
import fr.synonia.nrj.runMainLooperUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubserver.AppRoutes
import stubserver.StubServer
import stubserver.StubServerRunner

/** MainActivity's update check against the stub server's update route (radio "nrj", this build 7.0.2). */
@RunWith(StubServerRunner::class)
class UpdateCheckTest {

    /**
     * getDeclaredField plus get(null) reads a private static field, so the test changes the live
     * map the stub route answers from. The unchecked cast needs the suppression because generic
     * types can't be checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    private val versions = AppRoutes::class.java.getDeclaredField("UPDATE_VERSIONS").apply { isAccessible = true }.get(null) as MutableMap<String, Array<String>>
    private lateinit var saved: Array<String>

    @Before
    fun start() {
        // The `!!` makes a test fail at once if the route has no "nrj" entry. Tests replace this
        // entry rather than mutate the array, so keeping the reference is enough to restore it.
        saved = versions["nrj"]!!
    }

    @After
    fun restore() {
        versions["nrj"] = saved
    }

    /**
     * StubServer.requests keeps growing across launches, so callers compare against a count taken
     * before, never against a fixed number.
     */
    private fun pushes() = StubServer.requests.count { it.method == "POST" && it.path == "/update/push" }

    /**
     * setup() drives the activity through create, start and resume, which is when it runs the
     * update check.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()

    @Test
    fun noUpdateSendsPushDataAndOptionalUpdateAsksFirst() {
        val before = pushes()
        launch()
        // With the default versions, a single launch must add exactly one push.
        runMainLooperUntil { pushes() == before + 1 }
        assertTrue(StubServer.requests.last { it.path == "/update/push" }.bodyText().contains("app_id=nrj-android"))

        // With this pair, the app shows the optional-update dialog instead of pushing right away.
        versions["nrj"] = arrayOf("7.1.0", "7.0.0")
        launch()
        runMainLooperUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val app = RuntimeEnvironment.getApplication()
        assertEquals(app.getString(R.string.optional_update), shadowOf(dialog).title)
        // While the dialog is up, no second push has been sent.
        assertEquals(before + 1, pushes())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Accepting the optional update sends the push that was held back.
        runMainLooperUntil { pushes() == before + 2 }
    }

    @Test
    fun mandatoryUpdateOpensTheStore() {
        // With both entries at 7.1.0, the app shows the mandatory-update dialog instead.
        versions["nrj"] = arrayOf("7.1.0", "7.1.0")
        val activity = launch()
        runMainLooperUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.mandatory_update), shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Idling runs the work the click posted, so the store intent has been recorded before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("market://details?id=fr.synonia.nrj", shadowOf(activity).nextStartedActivity.dataString)
        // After sending the user to the store, the mandatory path finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
