/*
 * Plays a radio through the app against the stub server. It checks that the main screen's
 * companion view shows during the ad break, sends its creativeView and click tracking, opens its
 * click-through, and hides when the break ends.
 */
package com.ad.core.companion

import android.content.Intent
import android.os.Looper
import android.view.View
import fr.synonia.nrj.BaseApplication
import fr.synonia.nrj.R
import fr.synonia.nrj.activities.MainActivity
import fr.synonia.nrj.player.NRJPlayer
import fr.synonia.nrj.player.PlayerService
import fr.synonia.nrj.runMainLooperUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.AppRoutes
import stubserver.StubServer
import stubserver.StubServerRunner
import java.time.Duration

@RunWith(StubServerRunner::class)
class AdCompanionViewTest {

    /**
     * The query is matched by substring, so "click" would also match an event name that starts
     * with it, such as "clickthrough".
     */
    private fun tracked(event: String) = StubServer.requests.any { it.path == "/adserver/track" && it.query.contains("event=$event") }

    @Test
    fun theMainScreenShowsTheCompanionOfARadiosAdBreakAndOpensItsClickThrough() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(launch)).setup()
        val view = controller.get().findViewById<AdCompanionView>(R.id.oblenoCompanionView)
        // The companion view starts hidden before any ad break.
        assertEquals(View.GONE, view.visibility)

        // A radio played from the app: its stream's ad break (AppRoutes) asks for a companion of the
        // zone the app configures (adsdk_strings: 1001, 300x250).
        val service = PlayerService(app)
        val radios = BaseApplication.getAllWebRadios()
        NRJPlayer.getInstance().play(radios[0], radios, false)
        // deliver is called on each poll until the view is visible, for at most 30 seconds.
        runMainLooperUntil(30_000, "the companion") { service.deliver(); view.visibility == View.VISIBLE }
        assertTrue(StubServer.requests.any { it.path == "/adserver/afr" && it.query.contains("aw_0_1st.zoneId=1001&aw_0_1st.context=nrj") })
        runMainLooperUntil(message = "its creativeView tracking") { tracked("creativeView") }

        view.performClick()
        // The tap starts an activity whose data is the stub server's click URL for zone 1001.
        assertEquals("${StubServer.BASE}/adserver/click?zone=1001", shadowOf(app).nextStartedActivity.dataString)
        runMainLooperUntil(message = "its click tracking") { tracked("click") }

        // The companion goes when the break ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AppRoutes.AD_SECONDS.toLong()))
        assertEquals(View.GONE, view.visibility)
        // Stopping playback and destroying the activity close the test's player and screen.
        NRJPlayer.getInstance().stop()
        service.deliver()
        controller.pause().stop().destroy()
    }
}
