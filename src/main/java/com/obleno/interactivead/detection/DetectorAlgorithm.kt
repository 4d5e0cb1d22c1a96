package com.obleno.interactivead.detection

import java.lang.ref.WeakReference

/**
 * A sensing layer (accelerometer taps, speech recognition) that a detector drives and listens to.
 */
interface DetectorAlgorithm {

    var listener: WeakReference<Listener>?

    fun start()
    fun stop()
    fun pause()
    fun resume()

    interface Listener {
        fun onStart(algorithm: DetectorAlgorithm)
        fun onStop(algorithm: DetectorAlgorithm)
        fun onPause(algorithm: DetectorAlgorithm)
        fun onResume(algorithm: DetectorAlgorithm)
        fun onCleanup(algorithm: DetectorAlgorithm)
        /** results: the recognised phrases, or null for a gesture. */
        fun onDetected(algorithm: DetectorAlgorithm, results: List<String>?)
        fun onError(algorithm: DetectorAlgorithm, error: String)
        /** error: a SpeechRecognizer error code. */
        fun onError(algorithm: DetectorAlgorithm, error: Int)
    }
}
