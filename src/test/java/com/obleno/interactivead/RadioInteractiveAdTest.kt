/*
 * Plays a radio through the app's own MainActivity, player and PlayerService until its stream
 * brings an interactive ad. It then shakes the device and expects the ad's click URL to be opened
 * and its "detect" event to be tracked exactly once.
 */
package com.obleno.interactivead

import android.content.Intent
import fr.synonia.nrj.BaseApplication
import fr.synonia.nrj.activities.MainActivity
import fr.synonia.nrj.player.NRJPlayer
import fr.synonia.nrj.player.PlayerService
import fr.synonia.nrj.runMainLooperUntil
import fr.synonia.nrj.startContentProviders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import stubserver.StubServer
import stubserver.StubServerRunner

/** An interactive ad in a radio's stream, from the app's start through its own player. */
@RunWith(StubServerRunner::class)
class RadioInteractiveAdTest {

    @Test
    fun shakingDuringTheRadiosInteractiveAdOpensTheAdvertisersPageAndTracks() {
        // Content providers start first, so androidx.startup starts the process lifecycle. The
        // accelerometer is added before the ad's shake detector looks for it.
        startContentProviders()
        addAccelerometer()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(launch)).setup()
        val service = PlayerService(app)
        NRJPlayer.getInstance().play(BaseApplication.getRadioById(4), BaseApplication.getAllWebRadios(), false)
        // The stream's ad break (AppRoutes: nostalgie) names its interactive ad (InteractiveRoutes).
        runMainLooperUntil(30_000, "the interactive ad") { service.deliver(); InteractivityManager.interactiveMatrix.values.any { it.isNotEmpty() } }
        // Runs whatever the ad's arrival posted to the main looper before the shake is sent.
        idle()
        shake()

        // Other activities may be started before the browser intent, so started intents are
        // drained until the ACTION_VIEW one.
        val browse = generateSequence { nextStartedActivity() }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("${StubServer.BASE}/interactive/click?id=nostalgie", browse.dataString)
        // waitFor polls for up to 5 s without running the looper, until the stub server has
        // recorded one tracking request with evt=detect.
        assertTrue(waitFor { trackingHits("detect") == 1 })
        NRJPlayer.getInstance().stop()
        service.deliver()
        controller.pause().stop().destroy()
    }
}
