/*
 * Runs speech recognition as a DetectorAlgorithm and hands confidence-filtered transcripts to a
 * weakly held listener. start creates a recognizer and then calls startListening, which sends a
 * recognize intent with silence timings and records the start time. stopListening subtracts the
 * time spent listening from totalDuration, so a later resume uses only what remains. stop posts
 * cleanup on the main looper after SPEECH_PROCESSING_DELAY, so late results can still arrive.
 * start has to run before startListening, because without it recognizer is null and no intent is
 * sent.
 */
package com.obleno.obfuscated.speech

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

import androidx.annotation.VisibleForTesting

import com.ad.core.utils.common.PermissionUtils
import com.obleno.interactivead.detection.DetectorAlgorithm

import java.lang.ref.WeakReference

/**
 * totalDuration is the remaining listening budget in milliseconds: it shrinks on each
 * stopListening and is also sent as all three silence timings when useSilenceLength is false.
 */
internal class SpeechDetector(
    private val context: Context?,
    private val language: String,
    @VisibleForTesting internal var totalDuration: Long,
    private val silenceLength: Long?,
    private val useSilenceLength: Boolean,
    private val fixedSilence: Boolean
) : DetectorAlgorithm {

    /**
     * Uptime in milliseconds when the current session began; it is null while not listening, so a
     * stopListening with no session before it leaves totalDuration unchanged.
     */
    @VisibleForTesting
    internal var startTimestamp: Long? = null
    private var recognizer: SpeechRecognizer? = null
    /**
     * Held weakly so the detector does not keep its listener alive; each callback is skipped once
     * the listener is collected.
     */
    override var listener: WeakReference<DetectorAlgorithm.Listener>? = null

    /**
     * Used only for the delayed cleanup in stop.
     */
    private val handler = Handler(Looper.getMainLooper())

    @VisibleForTesting
    internal val recognitionListener = object : RecognitionListener {

        override fun onReadyForSpeech(params: Bundle?) {
            // No-op
        }

        override fun onBeginningOfSpeech() {
            // No-op
        }

        override fun onRmsChanged(rmsdB: Float) {
            // No-op
        }

        override fun onBufferReceived(buffer: ByteArray?) {
            // No-op
        }

        override fun onEndOfSpeech() {
            // No-op
        }

        override fun onError(error: Int) {
            // Forwards the raw SpeechRecognizer error code unchanged.
            listener?.get()?.onError(this@SpeechDetector, error)
        }

        override fun onResults(results: Bundle?) {
            val foundResults = arrayListOf<String>()
            val scores = arrayListOf<Float>()

            // A null bundle or missing keys give empty lists, so onDetected still fires, with an
            // empty list.
            results?.run {
                getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.let { results ->
                    foundResults.addAll(results.toList())
                }

                getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)?.let { confidenceScores ->
                    scores.addAll(confidenceScores.toList())
                }
            }

            // Each result keeps the confidence at the same index. Scores of 0.0, or none given,
            // count as unscored and pass, so [0.9, 0.4, 0.0] keeps the first and third results.
            foundResults.filterIndexed { index, _ ->
                val score = scores.getOrElse(index) { 0.0f }

                // Keep results above the confidence threshold, or without a score (0.0)
                (score >= 0.6f) || (score == 0.0f)
            }.also {
                listener?.get()?.onDetected(this@SpeechDetector, it.toList())
            }
        }

        override fun onPartialResults(partialResults: Bundle?) {
            // No-op
        }

        override fun onEvent(eventType: Int, params: Bundle?) {
            // No-op
        }
    }

    fun startListening() {
        // A null context skips the permission check entirely; without RECORD_AUDIO the listener
        // gets ERROR_INSUFFICIENT_PERMISSIONS and startTimestamp stays unset.
        if (context != null && PermissionUtils.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            listener?.get()?.onError(this, SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
            return
        }

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).also {
            it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            it.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10)

            // With fixedSilence, or a null silenceLength, no timing extras are set and the
            // recognizer's defaults apply; otherwise all three timings share one value, e.g.
            // totalDuration 8000 sets each to 8000.
            if (useSilenceLength) {
                if (!fixedSilence) {
                    silenceLength?.let { silenceLength ->
                        it.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, silenceLength)
                        it.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, silenceLength)
                        it.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, silenceLength)
                    }
                }
            } else {
                it.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, totalDuration)
                it.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, totalDuration)
                it.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, totalDuration)
            }

            it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
            it.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", arrayOf(language))
        }

        // Play a beep sound when the notification stream is muted.
        context?.let {
            val audioManager = it.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) {
                val soundResId = context.resources?.getIdentifier("beep_sound", "raw", context.packageName)
                val mediaPlayer = MediaPlayer.create(context, Uri.parse("android.resource://${context.packageName}/$soundResId"))
                // The player releases itself on completion, so no reference to it needs to be
                // kept.
                mediaPlayer.setOnCompletionListener { player -> player.release() }
                mediaPlayer.start()
            }
        }

        // This does nothing if start has not created a recognizer, but the timestamp is still set.
        recognizer?.startListening(intent)
        startTimestamp = SystemClock.uptimeMillis()
    }

    fun stopListening() {
        recognizer?.stopListening()

        // Continue countdown to zero for total listening time
        startTimestamp?.let {
            // E.g. a budget of 10000 with 3500 ms listened leaves 6500; a session longer than the
            // budget clamps it to 0.
            totalDuration -= SystemClock.uptimeMillis() - it

            if (totalDuration < 0) {
                totalDuration = 0
            }
        }

        startTimestamp = null
    }

    fun cleanup() {
        // start calls this first, so repeated starts do not leave an earlier recognizer alive.
        recognizer?.destroy()
        recognizer = null
    }

    override fun pause() {
        stopListening()
        listener?.get()?.onPause(this)
    }

    override fun resume() {
        startListening()
        listener?.get()?.onResume(this)
    }

    override fun start() {
        cleanup()

        context?.let {
            // If recognition is unavailable, recognizer stays null and startListening sends
            // nothing, but onStart still fires.
            if (SpeechRecognizer.isRecognitionAvailable(it)) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(context)
                recognizer?.setRecognitionListener(recognitionListener)
            }
        }

        startListening()
        listener?.get()?.onStart(this)
    }

    override fun stop() {
        stopListening()

        // Add delay to wait for final results before cleanup
        val stoppedRecognizer = recognizer
        // The stopped recognizer is captured so only it gets destroyed; if start made a new one in
        // the meantime, cleanup is skipped, though onCleanup still fires.
        handler.postDelayed({
            listener?.get()?.onCleanup(this@SpeechDetector)
            if (recognizer === stoppedRecognizer) {
                cleanup()
            }
        }, SPEECH_PROCESSING_DELAY)

        // onStop fires at once, 5000 ms before onCleanup.
        listener?.get()?.onStop(this)
    }

    companion object {
        const val SPEECH_PROCESSING_DELAY = 5000L
    }
}
