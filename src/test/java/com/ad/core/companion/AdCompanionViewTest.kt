package com.ad.core.companion

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import com.ad.core.streaming.AdManagerStreamingSettings
import com.obleno.common.AdPlayer
import com.obleno.core.streaming.OblenoAdStreamManager
import com.obleno.testing.RecordingAdPlayer
import com.obleno.testing.runMainLooperUntil
import fr.synonia.nrj.R
import fr.synonia.nrj.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdCompanionViewTest {
    private val events = mutableListOf<String>()
    private val listener = object : AdCompanionView.Listener {
        override fun didDisplayAd(adCompanionView: AdCompanionView) { events += "didDisplayAd" }
        override fun didEndDisplay(adCompanionView: AdCompanionView) { events += "didEndDisplay" }
        override fun didFailToDisplayAd(adCompanionView: AdCompanionView, error: Error) { events += "didFailToDisplayAd" }
        override fun onRenderProcessGone(adCompanionView: AdCompanionView, didCrash: Boolean) {}
        override fun shouldOverrideClickThrough(adCompanionView: AdCompanionView, uri: Uri) = false
        override fun willLeaveApplication(adCompanionView: AdCompanionView) { events += "willLeaveApplication" }
        override fun willLoadAd(adCompanionView: AdCompanionView) { events += "willLoadAd" }
    }

    @Test
    fun theMainScreenShowsTheCompanionOfAnAdBreakAndOpensItsClickThrough() {
        StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(launch)).setup()
        val activity = controller.get()
        val view = activity.findViewById<AdCompanionView>(R.id.oblenoCompanionView)
        view.listener = listener
        assertEquals(View.GONE, view.visibility)

        // The app's start set the companion server and zone (adsdk_strings): zone 1001 is 300x250.
        val player = RecordingAdPlayer()
        val stream = OblenoAdStreamManager(AdManagerStreamingSettings.Builder().adPlayerInstance(player).build())
        stream.play("${StubServer.BASE}/streams/nrj")
        runMainLooperUntil { player.loaded.isNotEmpty() }
        player.emitMetadata(AdPlayer.MetadataItem("url", "duration=5&adId=77&companion=1&context=home"))
        runMainLooperUntil { events.contains("didDisplayAd") || events.contains("didFailToDisplayAd") }
        assertEquals(listOf("willLoadAd", "didDisplayAd"), events)
        assertEquals(View.VISIBLE, view.visibility)
        runMainLooperUntil { StubServer.requests.any { it.path == "/adserver/track" && it.query.contains("event=creativeView") } }

        view.performClick()
        assertEquals("willLeaveApplication", events.last())
        assertEquals("${StubServer.BASE}/adserver/click?zone=1001", shadowOf(app).nextStartedActivity.dataString)
        runMainLooperUntil { StubServer.requests.any { it.path == "/adserver/track" && it.query.contains("event=click") } }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("didEndDisplay", events.last())
        assertEquals(View.GONE, view.visibility)
        stream.cleanup()
        controller.pause().stop().destroy()
    }
}
