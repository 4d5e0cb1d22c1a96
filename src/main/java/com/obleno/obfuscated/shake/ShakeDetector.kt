/*
 * start() checks for an accelerometer, resets the state and registers this listener at the params'
 * frequency or the settings' frequency. Each sample's magnitude is flagged as over or under the
 * threshold, and the oldest samples are trimmed from the window. When the window qualifies, it is
 * cleared and counted as one shake. After shakeCount shakes, detected() reports and the count
 * starts again. While paused, the sensor stays registered but samples are ignored.
 */
package com.obleno.obfuscated.shake

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.obleno.interactivead.detection.shake.ShakeDetectorSettings
import com.obleno.interactivead.internal.model.MethodTypeData
import com.obleno.interactivead.internal.model.ShakeParams
import com.obleno.obfuscated.simple.SimpleDetector
import kotlin.math.sqrt

/**
 * A shake is a window of accelerometer samples (between minWindowSize and maxWindowSize seconds,
 * at least minQueueSize samples) of which three quarters exceed accelerationThreshold; the ad's
 * `shakesCount` shakes make one detection.
 */
internal class ShakeDetector(
    methodTypeData: MethodTypeData,
    private val settings: ShakeDetectorSettings
) : SimpleDetector(methodTypeData), SensorEventListener {

    /**
     * The params are read on each use; when the method data holds other params this gives null,
     * and the settings' frequency and a single shake apply.
     */
    private val params get() = methodTypeData.params as? ShakeParams
    private val sensorManager get() = context?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

    /** Timestamp (ns) and whether the sample was over the threshold. */
    private val samples = ArrayDeque<Pair<Long, Boolean>>()
    private var shakes = 0
    private var paused = false

    override fun start() {
        val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (accelerometer == null) {
            listener?.get()?.didFail(this, Error("Accelerometer cannot be initialized"))
            return
        }
        samples.clear()
        shakes = 0
        paused = false
        val frequency = params?.frequency?.takeIf { it > 0 }?.toDouble() ?: settings.accelerometerFrequency
        // The third argument is the sampling period in microseconds; for example, 50 Hz gives
        // 1_000_000 / 50 = 20000.
        sensorManager?.registerListener(this, accelerometer, (1_000_000 / frequency).toInt())
        started()
    }

    override fun stop() {
        sensorManager?.unregisterListener(this)
        super.stop()
    }

    override fun pause() {
        paused = true
        super.pause()
    }

    override fun resume() {
        paused = false
        super.resume()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (paused || !isRunning) return
        val (x, y, z) = event.values
        samples.addLast(event.timestamp to (sqrt(x * x + y * y + z * z) > settings.accelerationThreshold))
        // Old samples are removed only while more than minQueueSize remain, so trimming never
        // takes the queue below that size, even when those samples are stale.
        while (samples.size > settings.minQueueSize &&
            event.timestamp - samples.first().first > settings.maxWindowSize * 1e9) {
            samples.removeFirst()
        }
        val window = event.timestamp - samples.first().first
        // The three-quarter rule is checked in integers: with 12 samples, 9 must be over the
        // threshold, since 9 * 4 = 36 >= 12 * 3.
        if (samples.size >= settings.minQueueSize && window >= settings.minWindowSize * 1e9 &&
            samples.count { it.second } * 4 >= samples.size * 3) {
            // Clearing makes the next shake build from fresh samples, so one long shake is not
            // counted again on every following sample.
            samples.clear()
            shakes++
            if (shakes >= (params?.shakeCount ?: 1).coerceAtLeast(1)) {
                shakes = 0
                detected()
            }
        }
    }
}
