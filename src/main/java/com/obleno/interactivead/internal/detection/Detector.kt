/*
 * Defines a detector for a user interaction, built by DetectorFactory from the id in
 * MethodTypeData. A detector reports its lifecycle, detections, tracking events and failures
 * through a weakly held DetectorListener. DetectionId pairs each kind of detection with its string
 * name.
 */
package com.obleno.interactivead.internal.detection

import com.obleno.interactivead.detection.shake.ShakeDetectorSettings
import com.obleno.interactivead.internal.model.MethodTypeData
import com.obleno.obfuscated.inapp.InAppNotificationDetector
import com.obleno.obfuscated.shake.ShakeDetector
import com.obleno.obfuscated.speech.detector.SpeechDetector
import com.obleno.obfuscated.taptap.TapTapDetector
import com.obleno.obfuscated.tracking.TrackingEvent
import java.lang.ref.WeakReference

internal interface Detector {

	enum class DetectionId(val value: String) {
		SHAKE("shake"),
		IN_APP_NOTIFICATION("in-app-notification"),
		SPEECH("speech"),
		TAP_TAP("tap-tap"),
		NONE("none"),
	}

	/**
	 * Held weakly so a detector does not keep its listener alive; null means no listener is
	 * attached.
	 */
	var listener: WeakReference<DetectorListener>?

	val methodTypeData: MethodTypeData

	/**
	 * didDetect passes a count along with the detector, and didFail passes an Error rather than an
	 * Exception.
	 */
	interface DetectorListener {
		fun didStart(detector: Detector)
		fun didStop(detector: Detector)
		fun didPause(detector: Detector)
		fun didResume(detector: Detector)
		fun didDetect(detector: Detector, count: Int)
		fun didNotDetect(detector: Detector)
		fun detectionTrackingEvents(detector: Detector, event: TrackingEvent, context: Map<String, String>?)
		fun didFail(detector: Detector, error: Error)
		fun didFinish(detector: Detector)
	}

	class DetectorFactory {
		/**
		 * Shake detection gets default ShakeDetectorSettings from a fresh Builder; the other kinds
		 * are built from the method data alone. NONE falls to the else branch and yields null, so
		 * callers must treat a null detector as an unsupported method.
		 */
		fun build(method: MethodTypeData): Detector? {
			return when (method.id) {

				Detector.DetectionId.SHAKE -> ShakeDetector(
					method,
					ShakeDetectorSettings.Builder().build()
				)
				Detector.DetectionId.TAP_TAP -> TapTapDetector(
					method
				)
				Detector.DetectionId.IN_APP_NOTIFICATION -> InAppNotificationDetector(
					method
				)
				Detector.DetectionId.SPEECH -> SpeechDetector(
					method
				)
				else -> null
			}
		}
	}
}
