/*
 * Runs the interactive ad module end to end under Robolectric. Each test builds an
 * InteractiveStream, which registers and starts the module and plays a stream from the stub
 * server. It then plays an ad break whose ad parameters declare a trigger and an action. Triggers
 * are simulated through the shadows: speech results are pushed to the latest
 * ShadowSpeechRecognizer, and buttons are clicked on the in-app notification. The outcome is read
 * back as the next started activity, the events a listener received, or what the recording player
 * loaded. Tests that listen call allowSpeech before the ad plays.
 */
package com.obleno.interactivead

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdData
import com.ad.core.module.AdDataForModules
import com.ad.core.module.ModuleLifecycleManager
import com.obleno.core.zc.ZCManager
import com.obleno.interactivead.config.ConfigInteractiveAd
import com.obleno.obfuscated.inapp.InAppNotificationActivity
import com.obleno.obfuscated.url.StreamUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubserver.StubServerRunner

@RunWith(StubServerRunner::class)
class InteractivityManagerTest {

    /**
     * InteractivityManager is a shared object, so the stream kept in InteractiveStream's companion
     * is closed after each test. Closing uninitializes the module and removes it from
     * ModuleLifecycleManager's map, so no keywords or listeners reach the next test.
     */
    @After
    fun tearDown() = InteractiveStream.closeOpen()

    @Test
    fun speechRunsTheActionOfTheKeywordHeard() {
        allowSpeech()
        // The ad's single event listens for the keyword "offer" and maps it to a call action with
        // that number.
        InteractiveStream().playAd("""{"events":[{"method":{"id":"speech","params":{"triggerKeyword":["offer"],"language":"fr-FR"}},
            "actionType":{"id":"call","params":{"number":"+33123456"}}}]}""")
        val heard = { phrase: String ->
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase))
            })
        }

        // A phrase without the keyword must start nothing. The next phrase has the keyword in
        // another case ("Offer") inside a longer sentence, and the test expects it to match
        // anyway.
        heard("nothing to hear")
        assertNull(nextStartedActivity())
        heard("I want the Offer")
        val call = nextStartedActivity()!!
        assertEquals(Intent.ACTION_DIAL, call.action)
        // The number comes back as the scheme-specific part of the dial intent's data URI.
        assertEquals("+33123456", call.data!!.schemeSpecificPart)
    }

    @Test
    fun aNewConfigWithoutSpeechDropsTheKeywordsOfTheEarlierOne() {
        allowSpeech()
        // The module is first registered and started with a config whose speech section maps
        // "bonus" to a call. The test can then check that those keywords are gone once the stream
        // restarts the module with its own zero-config.
        ModuleLifecycleManager.register(InteractivityManager)
        val earlier = ZCManager.parseConfig("""{"modules":{"interactiveAd":{"speech":{"events":[{"method":{"id":"speech",
            "params":{"triggerKeyword":["bonus"],"language":"fr-FR"}},"actionType":{"id":"call","params":{"number":"0999"}}}]}}}}""")!!
        InteractivityManager.initialize(earlier.modules[InteractivityManager.moduleId] as ConfigInteractiveAd, null)
        // The stream starts the module again with a zero-config that has no speech section.
        InteractiveStream().playAd("""{"events":[{"method":{"id":"speech","params":{"triggerKeyword":["offer"],"language":"fr-FR"}},
            "actionType":{"id":"call","params":{"number":"+33123456"}}}]}""")
        // "a bonus" holds only the earlier config's keyword, not the ad's "offer", so the absence
        // of a started activity shows the earlier keywords were dropped.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("a bonus"))
        })
        assertNull(nextStartedActivity())
    }

    @Test
    fun inAppNotificationShowsItsButtonsAndEachRunsItsAction() {
        // One stream serves two ad breaks. The loop index gives them the ad ids "50" and "51", and
        // each break has both buttons while clicking a different one.
        val stream = InteractiveStream()
        val adParameters = """{"events":[{"method":{"id":"in-app-notification","params":{
            "title":{"text":"Win a trip"},"buttons":[
            {"text":"Call","actionType":{"id":"call","params":{"number":"0123"}}},
            {"text":"Mail","actionType":{"id":"sendEmail","params":{"email":"win@example.com","subject":"Trip"}}}]}}}]}"""
        listOf("Call" to Intent.ACTION_DIAL, "Mail" to Intent.ACTION_SENDTO).forEachIndexed { index, (text, action) ->
            stream.playAd(adParameters, "5$index")
            // Playing the ad starts InAppNotificationActivity. The activity is then built from
            // that same intent so its buttons can be found by walking its decor view.
            val shown = nextStartedActivity()!!
            assertEquals(InAppNotificationActivity::class.java.name, shown.component!!.className)
            val activity = Robolectric.buildActivity(InAppNotificationActivity::class.java, shown).setup().get()
            val buttons = buttons(activity.window.decorView)
            assertEquals(listOf("Call", "Mail"), buttons.map { it.text.toString() })
            // Call is expected to start a dial intent and Mail a sendto intent.
            buttons.first { it.text == text }.performClick()
            assertEquals(action, nextStartedActivity()!!.action)
        }
    }

    @Test
    fun extendedAdPlaysAfterTheAdAndItsSkipResumesTheStream() {
        val events = mutableListOf<InteractivityEvent>()
        val listener = object : InteractivityListener {
            override fun shouldOverrideCouponPresenting(adBaseManager: AdBaseManager, couponUri: android.net.Uri) = false
            override fun onReceiveInteractivityEvent(adBaseManager: AdBaseManager, adData: AdData, event: InteractivityEvent) {
                events += event
            }
        }
        val stream = InteractiveStream(listener)
        // Called after the stream exists but before the ad plays, which is when the module starts
        // listening.
        allowSpeech()

        // A speech event with variableListening and a skip action: the test expects the break to
        // gain an extended ad whose parameters contain isExtendedAd, and the listener to receive
        // only EXTEND_AD so far.
        val breakManager = stream.playAd("""{"events":[{"method":{"id":"speech","params":{"triggerKeyword":["more"],
            "language":"en","variableListening":true}},"actionType":{"id":"skip","params":{}}}]}""")
        val extended = breakManager.ads.filterIsInstance<AdDataForModules>().single { it.adParametersString?.contains("isExtendedAd") == true }
        assertEquals(listOf(InteractivityEvent.EXTEND_AD), events)
        // The ad plays on in the stream; the extended ad follows it, the stream held while it listens.
        assertEquals(false, stream.stream.isPlayingExtendedAd)
        // Advancing the main looper by 30 s covers the duration=30 that playAd put in the stream
        // metadata. After that the extended ad is playing and the recording player is paused.
        idle(30_000)
        assertEquals(true, stream.stream.isPlayingExtendedAd)
        assertEquals(false, stream.player.playing)

        // Hearing the keyword skips the extended ad, and the stream resumes past it.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("tell me more"))
        })
        idle()
        // The skip is reported in two steps, AD_WILL_BE_SKIPPED then SKIP_AD, after the earlier
        // EXTEND_AD.
        assertEquals(listOf(InteractivityEvent.EXTEND_AD, InteractivityEvent.AD_WILL_BE_SKIPPED, InteractivityEvent.SKIP_AD), events)
        val resumed = android.net.Uri.parse(stream.player.loaded.last())
        // The stream is reloaded on its own path with the extended ad's id in the skip-ad query
        // parameter. Playback resumes and the break manager is cleared.
        assertEquals(extended.id, resumed.getQueryParameter(StreamUrl.QueryParameter.SKIP_AD.rawValue))
        assertEquals("/stream/nrj", resumed.path)
        assertEquals(true, stream.player.playing)
        assertNull(stream.stream.currentAdBaseManager)
    }

    /**
     * Grants the microphone permission, sets the notification stream volume to 5, and registers a
     * service that resolves for RecognitionService.SERVICE_INTERFACE, so the package manager finds
     * a speech recognizer.
     */
    private fun allowSpeech() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
        val recognizer = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognizer)
        shadowOf(app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /**
     * Depth-first walk that collects Buttons in child order, so the list comes back in layout
     * order and the assertion sees "Call" before "Mail".
     */
    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }
}
