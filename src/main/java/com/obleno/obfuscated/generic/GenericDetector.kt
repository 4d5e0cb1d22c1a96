package com.obleno.obfuscated.generic

import android.content.Context
import com.ad.core.AdSDK
import com.obleno.interactivead.detection.DetectorAlgorithm
import com.obleno.interactivead.internal.detection.Detector
import com.obleno.interactivead.internal.model.MethodTypeData
import java.lang.ref.WeakReference

/**
 * Base of every detector: ActionInteractive drives it with start/stop/pause/resume and hears back
 * through [listener]; [Detector.DetectorListener.didDetect] carries the key of the action to run.
 * Detectors built on a sensing layer (tap-tap, speech) set [algorithm] and hear from it.
 */
internal abstract class GenericDetector(override val methodTypeData: MethodTypeData) : Detector,
    DetectorAlgorithm.Listener {

    override var listener: WeakReference<Detector.DetectorListener>? = null

    var isRunning = false
        protected set

    protected var algorithm: DetectorAlgorithm? = null

    protected val context: Context?
        get() = AdSDK.applicationContext

    abstract fun start()

    /** Starts the sensing layer, which reports back to this detector. */
    protected fun start(algorithm: DetectorAlgorithm) {
        this.algorithm = algorithm
        algorithm.listener = WeakReference(this)
        algorithm.start()
    }

    open fun stop() {
        algorithm?.stop()
        algorithm = null
        stopped()
    }

    open fun pause() {
        algorithm?.pause() ?: listener?.get()?.didPause(this)
    }

    open fun resume() {
        algorithm?.resume() ?: listener?.get()?.didResume(this)
    }

    protected fun started() {
        isRunning = true
        listener?.get()?.didStart(this)
    }

    protected fun stopped() {
        if (!isRunning) return
        isRunning = false
        listener?.get()?.didStop(this)
    }

    override fun onStart(algorithm: DetectorAlgorithm) = started()
    override fun onStop(algorithm: DetectorAlgorithm) = stopped()
    override fun onPause(algorithm: DetectorAlgorithm) { listener?.get()?.didPause(this) }
    override fun onResume(algorithm: DetectorAlgorithm) { listener?.get()?.didResume(this) }
    override fun onCleanup(algorithm: DetectorAlgorithm) {}
    override fun onDetected(algorithm: DetectorAlgorithm, results: List<String>?) {}

    override fun onError(algorithm: DetectorAlgorithm, error: String) {
        listener?.get()?.didFail(this, Error(error))
    }

    override fun onError(algorithm: DetectorAlgorithm, error: Int) {
        listener?.get()?.didFail(this, Error("Detection error $error"))
    }
}
