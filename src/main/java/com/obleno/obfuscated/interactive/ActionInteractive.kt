/*
 * Ties one detector to the actions it can trigger for one ad. Playback states schedule the
 * detector's start and stop on a main-thread handler, detector callbacks pick and run an action,
 * and action callbacks end the interaction. finish() runs once, telling the listener and, after a
 * skip or for an extended ad, posting a module event. Tracking URLs get their macros filled and
 * are requested in order on one shared background thread.
 */
package com.obleno.obfuscated.interactive

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import com.ad.core.AdSDK
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.module.AdBaseManagerForModules
import com.ad.core.module.AdDataForModules
import com.ad.core.module.ModuleEvent
import com.ad.core.module.ModuleManager
import com.obleno.interactivead.InteractivityEvent
import com.obleno.interactivead.InteractivityManager
import com.obleno.interactivead.internal.action.Action
import com.obleno.interactivead.internal.detection.Detector
import com.obleno.interactivead.internal.model.DetectorParams
import com.obleno.obfuscated.action.PlayMediaFileAction
import com.obleno.obfuscated.extendedad.ExtendedAdData
import com.obleno.obfuscated.generic.GenericDetector
import com.obleno.obfuscated.tracking.TrackingEvent
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * One interaction of an ad: its detector runs from the ad's start (after initialInactivityTimeInMillis)
 * until extendableTimeInMillis after its end; a detection runs the action of the detected key.
 * Tracking URLs of the detector's and the actions' events are called here.
 */
internal class ActionInteractive(
    val adBaseManagerForModules: AdBaseManagerForModules,
    val adData: AdDataForModules,
    private val detector: Detector,
    private val actions: MutableMap<Int, Action>
) : Detector.DetectorListener, Action.ActionListener {

    /**
     * Implemented by the owner of the interactive; it is held weakly, so the owner must keep it
     * alive itself.
     */
    interface Listener {
        fun didFinish(interactive: ActionInteractive)
        fun didReceiveInteractivityEvent(interactive: ActionInteractive, interactivityEvent: InteractivityEvent)
        fun shouldOverrideCouponPresenting(interactive: ActionInteractive, couponUri: Uri): Boolean
    }

    var advertisingID: String? = null
    /**
     * True by default, so [LIMITADTRACKING] stays 1 until the owner changes it.
     */
    var limitAdTrackingEnabled: Boolean = true

    private var listener: WeakReference<Listener>? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Only a GenericDetector is started, stopped, paused or resumed here; other detectors only
     * report back.
     */
    private val generic get() = detector as? GenericDetector
    private val params get() = detector.methodTypeData.params as? DetectorParams
    /**
     * Set when a detection finds an action; stopDetector then leaves finishing to that action.
     */
    private var detected = false
    private var skipped = false
    private var finished = false

    /**
     * Does nothing once finish() has run, so a delayed start cannot revive an ended interaction.
     */
    private val startDetector = Runnable { if (!finished) generic?.start() }
    private val stopDetector = Runnable {
        generic?.stop()
        if (!detected) finish()
    }

    /**
     * Registers this object as the listener of the detector and of every action, and gives any
     * PlayMediaFileAction the ad's player.
     */
    init {
        detector.listener = WeakReference(this)
        actions.values.forEach {
            it.listener = WeakReference(this)
            (it as? PlayMediaFileAction)?.adPlayer = adBaseManagerForModules.adPlayer
        }
    }

    fun setListener(listener: WeakReference<Listener>?) {
        this.listener = listener
    }

    fun adBaseManagerStateChanged(state: AdEvent.Type.State) {
        when (state) {
            // The start waits initialInactivityTimeInMillis, for example 2000 ms after playback
            // begins; a detector that is already running is not restarted.
            AdEvent.Type.State.DidStartPlaying ->
                if (generic?.isRunning == false) handler.postDelayed(startDetector, params?.initialInactivityTimeInMillis ?: 0)
            AdEvent.Type.State.DidPausePlaying -> generic?.pause()
            AdEvent.Type.State.DidResumePlaying -> generic?.resume()
            // Pending runs are removed first, so the detector stops once, extendableTimeInMillis
            // after the ad ends, and a start still waiting is dropped.
            AdEvent.Type.State.DidFinishPlaying, AdEvent.Type.State.Completed -> {
                handler.removeCallbacks(startDetector)
                handler.removeCallbacks(stopDetector)
                handler.postDelayed(stopDetector, params?.extendableTimeInMillis ?: 0)
            }
            // These states end the interaction at once, with no extension time.
            AdEvent.Type.State.DidSkip, AdEvent.Type.State.NotUsed, AdEvent.Type.State.AllAdsCompleted -> {
                generic?.stop()
                finish()
            }
            else -> {}
        }
    }

    /**
     * Unhooks the detector's listener before stopping it, so the stop reports nothing back here,
     * and finish() is not called.
     */
    fun cleanup() {
        handler.removeCallbacksAndMessages(null)
        detector.listener = null
        generic?.stop()
        actions.values.forEach { it.listener = null }
    }

    /** A skip ends the ad; an extended ad is over with its interaction. */
    private fun finish() {
        if (finished) return
        finished = true
        listener?.get()?.didFinish(this)
        // A skip posts DidSkip; otherwise only an extended ad posts AllAdsCompleted.
        if (skipped || adData is ExtendedAdData) ModuleManager.post(ModuleEvent(
            if (skipped) AdEvent.Type.State.DidSkip else AdEvent.Type.State.AllAdsCompleted, adData, adBaseManagerForModules))
    }

    /**
     * Fills both macros in each URL and sends one request per URL; a null list sends nothing.
     */
    private fun track(urls: List<String>?) {
        urls?.forEach { url ->
            val withMacros = url
                .replace("[LIMITADTRACKING]", if (limitAdTrackingEnabled) "1" else "0")
                .replace("[IFA]", advertisingID.orEmpty())
            trackingExecutor.execute {
                try {
                    (URL(withMacros).openConnection() as HttpURLConnection).run {
                        // Reading responseCode makes the request happen; the body is never read.
                        responseCode
                        disconnect()
                    }
                } catch (e: Exception) {
                    // a tracking URL that fails is not retried
                }
            }
        }
    }

    private fun vibrate() {
        val vibrator = AdSDK.applicationContext?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        // Vibrates for VIBRATION_MILLIS at the default amplitude.
        vibrator?.vibrate(VibrationEffect.createOneShot(VIBRATION_MILLIS, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    // Detector.DetectorListener

    override fun didStart(detector: Detector) = detectionTrackingEvents(detector, TrackingEvent.START, null)
    override fun didStop(detector: Detector) {}
    override fun didPause(detector: Detector) {}
    override fun didResume(detector: Detector) {}

    override fun didDetect(detector: Detector, count: Int) {
        // count is the action key; a key with no action is ignored, and detection continues.
        val action = actions[count] ?: return
        detected = true
        // Clears the scheduled start and stop so that the stop timer cannot finish the interaction
        // while the action runs.
        handler.removeCallbacksAndMessages(null)
        if (params?.vibrate == true) vibrate()
        detectionTrackingEvents(detector, TrackingEvent.DETECT, null)
        generic?.stop()
        // Intents cannot be started from the background: the action waits for the foreground.
        if (AdSDK.uiProcessIpcModel?.isInForeground == false) {
            // The queued action keeps this object as its listener unless cleanup() clears it.
            InteractivityManager.backgroundActionsList.add(action)
        } else {
            action.start()
        }
    }

    override fun didNotDetect(detector: Detector) {
        detectionTrackingEvents(detector, TrackingEvent.NOT_DETECT, null)
        // Only an extended ad ends on a missed detection; otherwise the stop timer or a playback
        // state ends the interaction.
        if (adData is ExtendedAdData) finish()
    }

    override fun detectionTrackingEvents(detector: Detector, event: TrackingEvent, context: Map<String, String>?) =
        track(detector.methodTypeData.trackingEvents[event.value])

    override fun didFail(detector: Detector, error: Error) {
        detectionTrackingEvents(detector, TrackingEvent.ERROR, null)
        finish()
    }

    override fun didFinish(detector: Detector) = finish()

    // Action.ActionListener

    override fun actionDidFinish(action: Action) = finish()

    override fun shouldOverrideCouponPresenting(url: Uri) =
        listener?.get()?.shouldOverrideCouponPresenting(this, url) ?: false

    override fun actionInternalEvent(action: Action, event: InteractivityEvent) {
        // Remembered so that finish() posts DidSkip.
        if (event == InteractivityEvent.SKIP_AD) skipped = true
        listener?.get()?.didReceiveInteractivityEvent(this, event)
    }

    /**
     * Looks up the action's URLs by the event's value; null trackingEvents sends nothing.
     */
    override fun actionTrackEvent(action: Action, event: TrackingEvent, context: Map<String, String>?) =
        track(action.actionTypeData.trackingEvents?.get(event.value))

    companion object {
        const val VIBRATION_MILLIS = 300L
        // A single daemon thread shared by all interactives sends the requests in order and does
        // not keep the process alive.
        private val trackingExecutor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "interactive-tracking").apply { isDaemon = true }
        }
    }
}
