/*
 * Detects a double tap by buffering accelerometer samples, keeping only the 50–150 Hz band of each
 * axis through native forward and inverse FFT calls, and running two independent checks on each
 * full window. start() sizes the buffers from the sensor's minimum delay and registers at the
 * fastest rate. onSensorChanged fills the buffers and, once they are full, calls calculate, which
 * feeds the combined spectrum magnitude to updateAnalyzerFFTStatus and the filtered time-domain
 * magnitude to updateAnalyzerIFFTStatus. Only when both statuses are DONE_TRUE for the same window
 * is onDetected fired and the detector stopped; otherwise the window slides forward.
 */
package com.obleno.interactivead.detection.taptap

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.obleno.interactivead.detection.DetectorAlgorithm
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt
import org.apache.commons.math3.complex.Complex

class TapTapAlgorithm(appContext: Context?) : DetectorAlgorithm, SensorEventListener {

    companion object {
        /**
         * Bins whose integer frequency lies in [TAP_FREQUENCY_MIN, TAP_FREQUENCY_MAX) survive
         * filter(); all other bins are zeroed.
         */
        const val TAP_FREQUENCY_MIN = 50
        const val TAP_FREQUENCY_MAX = 150
        /**
         * In nanoseconds, because these bounds are compared with gaps derived from SensorEvent
         * timestamps.
         */
        const val MIN_INTERVAL_BETWEEN_TAPS: Double = 115000000.0 //115 ms
        const val MAX_INTERVAL_BETWEEN_TAPS: Double = 500000000.0 //500 ms
        /**
         * The FFT check rejects any sensor whose 1000000 / minDelay falls below this, e.g.
         * minDelay 5000 µs gives 200 Hz and passes, while 10000 µs gives 100 Hz and fails.
         */
        const val DEVICE_FREQUENCY_MIN = 180
        private var libraryLoaded = false

        /**
         * If loading fails, start() reports an error, as the external functions would throw UnsatisfiedLinkError.
         */
        init {
            try {
                // Runs once, when the companion object initializes; start() reads the flag instead
                // of letting the external calls fail.
                System.loadLibrary("kiss-fft-lib")
                libraryLoaded = true
            } catch (e: Throwable) {
                // the native library may be unavailable; start() reports it through onError
            }
        }
    }

    /**
     * INITIALIZED holds only between start() and the first calculate(); after that each window
     * sets DONE_FALSE or DONE_TRUE.
     */
    enum class AnalysisStatus { INITIALIZED, DONE_FALSE, DONE_TRUE }

    /**
     * Held weakly, so once the listener is collected every callback is silently skipped.
     */
    override var listener: WeakReference<DetectorAlgorithm.Listener>? = null

    /**
     * Gates onSensorChanged; pause() clears it without unregistering, so events keep arriving and
     * are dropped.
     */
    private var isActive: Boolean = false
    private var accelerometer: Sensor? = null
    private var sensorManager: SensorManager? = appContext?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

    /** Minimum delay between two sensor events, in microseconds. */
    private var minDelay: Int = 0
    /**
     * Window length in samples: the number of events at minDelay that fit in one second, rounded
     * up to an even count.
     */
    private var sampleSize: Int = 0

    /** The full dataset of the acceleration values. */
    private val accelerationRaw: Array<DoubleArray> = arrayOf(doubleArrayOf(), doubleArrayOf(), doubleArrayOf())

    /** The nano-time for each data point. */
    private var timeStamps: LongArray = longArrayOf()

    /** The number of sensor events that were captured so far. */
    private var eventCount = 0

    /** The status of the detection analyzer */
    private var analyzerFFTStatus = AnalysisStatus.INITIALIZED
    private var analyzerIFFTStatus = AnalysisStatus.INITIALIZED

    override fun start() {
        // A non-null accelerometer marks a running detector; stop() clears it, so start() can run
        // again afterwards.
        if (accelerometer != null) {//already started
            return
        }
        if (!libraryLoaded) {
            listener?.get()?.onError(this, "FFT library cannot be loaded")
            return
        }
        accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (accelerometer == null) {
            listener?.get()?.onError(this, "Accelerometer cannot be initialized")
            return
        }

        // Sensor.minDelay is 0 for sensors that only report on change, and it would also make the
        // division below fail.
        minDelay = accelerometer!!.minDelay
        if (minDelay == 0) {
            listener?.get()?.onError(this, "Accelerometer cannot be initialized")
            return
        }

        // For example, minDelay 5000 gives 200 samples, and minDelay 3000 gives 333, which becomes
        // 334.
        sampleSize = 1000000 / minDelay
        if (sampleSize % 2 == 1)
            sampleSize++

        eventCount = 0

        analyzerIFFTStatus = AnalysisStatus.INITIALIZED
        analyzerFFTStatus = AnalysisStatus.INITIALIZED

        // Buffers are reallocated on every start, discarding any earlier window.
        for(i in accelerationRaw.indices) {
            accelerationRaw[i] = DoubleArray(sampleSize)
        }
        timeStamps = LongArray(sampleSize)

        // Registration happens only after the buffers are sized, so no event can index into empty
        // arrays.
        sensorManager?.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST)

        isActive = true

        listener?.get()?.onStart(this)
    }

    /**
     * onStop and onCleanup are sent even when the detector was never started.
     */
    override fun stop() {
        if (accelerometer != null)
            sensorManager?.unregisterListener(this, accelerometer)
        accelerometer = null
        isActive = false
        listener?.get()?.onStop(this)
        listener?.get()?.onCleanup(this)
    }

    /**
     * eventCount is kept, so after resume() the window continues filling from where it stopped.
     */
    override fun pause() {
        isActive = false
        listener?.get()?.onPause(this)
    }

    override fun resume() {
        isActive = true
        listener?.get()?.onResume(this)
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

    }

    /**
     * Each event either adds one sample or, when the window is full, triggers one analysis; the
     * triggering event is never stored.
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (!isActive) return
        if (eventCount < sampleSize) {
            for(i in accelerationRaw.indices) {
                // Axes missing from event.values are stored as 0.0.
                accelerationRaw[i][eventCount] = if (i < event.values.size) event.values[i].toDouble() else 0.0
            }
            timeStamps[eventCount] = event.timestamp
            eventCount++
        }
        else {
            calculate(accelerationRaw, timeStamps, sampleSize)
            if (analyzerFFTStatus == AnalysisStatus.DONE_TRUE &&
                analyzerIFFTStatus == AnalysisStatus.DONE_TRUE) {
                listener?.get()?.onDetected(this, null)
                stop()
                return
            }

            // Keeps the newest 55% of the window. With 200 samples, skipIndex is 90, so samples
            // 90..199 move to 0..109 and eventCount becomes 110, leaving 90 slots to refill before
            // the next analysis.
            val skipIndex = (sampleSize * 0.45).toInt()
            for(i in accelerationRaw.indices)
                System.arraycopy(accelerationRaw[i], skipIndex, accelerationRaw[i], 0, timeStamps.size - skipIndex)
            System.arraycopy(timeStamps, skipIndex, timeStamps, 0, timeStamps.size - skipIndex)
            eventCount = timeStamps.size - skipIndex
        }
    }

    /**
     * Forward FFT of a real signal, implemented in the native library loaded by the companion
     * object.
     */
    private external fun dofftr(input: DoubleArray): Array<Complex>

    /**
     * Inverse of dofftr, returning a real time-domain signal.
     */
    private external fun dofftri(input: Array<Complex>): DoubleArray

    /**
     * Estimates the sample rate as noSamples divided by the timestamp span in seconds, e.g. 200
     * samples spanning 1.0 s gives fs = 200. It then band-filters each axis and judges both the
     * spectrum and the filtered signal.
     */
    private fun calculate(inputRaw: Array<DoubleArray>, times: LongArray, noSamples: Int) {
        /* Declarations */
        val input = Array(3) { DoubleArray(0) }

        /* Kiss FFT uses double[] */
        var finalResult = Array(3) { arrayOf<Complex>() }

        /* SAMPLING FREQUENCY */
        val fs = Math.round(1000000000.0 / (times[noSamples - 1] - times[0]) * noSamples)

        for (i in 0..2) {
            // input[i] ends up as the band-limited time signal of axis i.
            finalResult[i] = filter(dofftr(inputRaw[i]), fs, noSamples)
            input[i] = dofftri(finalResult[i])
        }

        val fftLastRawMagnitude = DoubleArray(finalResult[0].size)
        // Despite their names, all three arrays hold per-bin spectrum magnitudes, one each for the
        // x, y and z axes.
        val fftLastReal = squareRootOfComplex(finalResult[0])
        val fftLastImaginary0 = squareRootOfComplex(finalResult[1])
        val fftLastImaginary1 = squareRootOfComplex(finalResult[2])

        for (i in fftLastReal.indices)
            // Per-bin magnitude over all three axes, used as the spectrum for the FFT check.
            fftLastRawMagnitude[i] =
                sqrt(fftLastReal[i].pow(2) + fftLastImaginary0[i].pow(2) + fftLastImaginary1[i].pow(2))
        updateAnalyzerFFTStatus(fftLastRawMagnitude, fs, noSamples)

        val lastRawAcceleration = DoubleArray(input[0].size)
        // Per-sample magnitude of the filtered acceleration, used for the time-domain check.
        for (i in input[0].indices) {
            lastRawAcceleration[i] = sqrt(input[0][i].pow(2) + input[1][i].pow(2) + input[2][i].pow(2))
        }
        updateAnalyzerIFFTStatus(lastRawAcceleration, times, noSamples)
    }

    /**
     * Bin i maps to i * fs / noSamples Hz using integer division. With fs 200 and 200 samples,
     * bins 50..149 are kept; with fs 400 and 200 samples, bins 25..74 are kept.
     */
    private fun filter(computeFFT: Array<Complex>, SamplingFrequency: Long, noSamples: Int): Array<Complex> {
        val computeFFTFiltered = Array(computeFFT.size) { Complex(0.0, 0.0) }

        for (i in computeFFTFiltered.indices)
            computeFFTFiltered[i] = Complex(0.0, 0.0)

        // Complex is immutable in Commons Math, so sharing the references leaves the caller's
        // array unchanged by the zeroing below.
        System.arraycopy(computeFFT, 0, computeFFTFiltered, 0, computeFFT.size)

        for (i in computeFFTFiltered.indices) {
            val freq: Long = i * SamplingFrequency / noSamples
            if (freq < TAP_FREQUENCY_MIN || freq >= TAP_FREQUENCY_MAX)
                computeFFTFiltered[i] = Complex(0.0, 0.0)
        }
        return computeFFTFiltered
    }

    private fun squareRootOfComplex(theAmplitudeResults: Array<Complex>): DoubleArray{
        val amplitudeResult = DoubleArray(theAmplitudeResults.size)
        for (i in amplitudeResult.indices)
            // Divides each magnitude by half the array length (integer division). For example, a
            // bin of (3, 4) in a 200-bin spectrum gives 5 / 100 = 0.05.
            amplitudeResult[i] = sqrt(theAmplitudeResults[i].getReal().pow(2) + theAmplitudeResults[i].getImaginary().pow(2)) / (theAmplitudeResults.size/2)
        return amplitudeResult
    }

    //-----------------------------------------------------------------------------------------------//

    enum class PeakType { UNKNOWN, HIGH_PEAK, LOW_PEAK }

    private fun updateAnalyzerFFTStatus(rawData: DoubleArray, sampleFreq: Long, noSamples: Int) {
        var status: AnalysisStatus
        // The labeled do-while acts as a block that breaks out with a status; every path leaves on
        // its first pass.
        analysis@ do {
            if (minDelay <= 0) {
                status = AnalysisStatus.DONE_FALSE
                break
            }

            // Nominal sensor rate in Hz, which also scales the peak-count limits below.
            val deviceFreq = 1000000 / minDelay
            if (deviceFreq < DEVICE_FREQUENCY_MIN) {
                status = AnalysisStatus.DONE_FALSE
                break
            }

            val peakTypes = Array(rawData.size) { PeakType.UNKNOWN }
            var H = 0
            var L = 0
            // Classifies local maxima (including a plateau that drops to the right) and local
            // minima, counting only maxima above 0.1 into H and minima below 0.7 into L; the end
            // bins are left UNKNOWN.
            for (i in peakTypes.indices) {
                peakTypes[i] = PeakType.UNKNOWN
                if (i == 0 || i == rawData.size - 1)//skip the first and last element
                    continue
                else {
                    // high amplitude peak
                    if (rawData[i - 1] < rawData[i] && rawData[i] >= rawData[i + 1]) {
                        peakTypes[i] = PeakType.HIGH_PEAK
                        if (rawData[i] > 0.1) {
                            H++
                        }
                    } else if (rawData[i - 1] == rawData[i] && rawData[i] > rawData[i + 1]) {
                        peakTypes[i] = PeakType.HIGH_PEAK
                        if (rawData[i] > 0.1) {
                            H++
                        }
                    }

                    // low amplitude peak
                    if (rawData[i - 1] > rawData[i] && rawData[i] <= rawData[i + 1]) {
                        peakTypes[i] = PeakType.LOW_PEAK
                        if (rawData[i] < 0.7) {
                            L++
                        }
                    } else if (rawData[i - 1] == rawData[i] && rawData[i] < rawData[i + 1]) {
                        peakTypes[i] = PeakType.LOW_PEAK
                        if (rawData[i] < 0.7) {
                            L++
                        }
                    }
                }
            }

            // The rate is clamped to 300 before subtracting 100. A 200 Hz device gives 100, so the
            // limits are 4, 12 and 6; at 300 Hz or faster they are 8, 25 and 12.
            var NluxxE = deviceFreq
            if (NluxxE > 300)
                NluxxE = 300

            NluxxE -= 100
            val NlowLimit8Hz = NluxxE * 8 / 200
            val NHighLimit25Hz = NluxxE * 25 / 200
            val NDiffLimit10Hz = NluxxE * 12 / 200

            //FFT check 1 : There should be peaks
            if (H >= NlowLimit8Hz && H <= NHighLimit25Hz) {
                //FFT check 2 : There should be almost as many low peaks as there are high peaks
                if (abs(H - L) <= NDiffLimit10Hz) {
                    //FFT check 3 : frequency distance between high peaks
                    //high amplitude peak
                    var last_H = -1
                    // Every HIGH_PEAK counts here, even one at or below 0.1. Any two neighbouring
                    // peaks more than 10 Hz apart reject the window; with 1 Hz bins that means a
                    // gap of more than 10 bins.
                    for (i in peakTypes.indices) {
                        if (peakTypes[i] == PeakType.HIGH_PEAK) {
                            last_H = if (last_H != -1 && ((i * sampleFreq.toDouble() / noSamples)
                                - (last_H * sampleFreq.toDouble() / noSamples) > 10)
                            ) {
                                status = AnalysisStatus.DONE_FALSE
                                break@analysis
                            } else {
                                i
                            }
                        }
                    }
                } else {
                    status = AnalysisStatus.DONE_FALSE
                    break //signal doesn't look enough like ideal signal
                }
            } else {
                status = AnalysisStatus.DONE_FALSE
                break //signal doesn't look enough like ideal signal
            }
            // Reached only when the peak counts, their balance and the peak spacing all pass.
            status = AnalysisStatus.DONE_TRUE
            break
        } while(true)

        analyzerFFTStatus = status
    }

    /**
     * Looks for two strong time-domain bumps separated by a tap-like interval, with the signal
     * between them staying below a line joining the two peaks.
     */
    private fun updateAnalyzerIFFTStatus(rawData: DoubleArray, times: LongArray, noSamples: Int) {
        // Span of the whole window; each index is treated as span / noSamples nanoseconds.
        val diffTimeInNanoseconds = times[times.size - 1] - times[0]

        //skip first 6 and last 6 elements
        val NumAvgStart = 5 + 1
        val NumAvgEnd = rawData.size - 1 - 5

        var max = 0.0
        var avg = 0.0
        for (i in rawData.indices) {
            // Skips indices 0..5 and the last six, so the average divides by exactly size - 12
            // samples.
            if (i <= 5 || i >= rawData.size - 1 - 5) {
                continue
            } else {
                avg += rawData[i]
                if (rawData[i] > max) {
                    max = rawData[i]
                }
            }
        }

        val Avg = avg / (rawData.size - 2 - 10.toDouble())
        // Any filtered magnitude above 70 is treated as shaking rather than tapping.
        if (max > 70) {
            //too much vibration
            analyzerIFFTStatus = AnalysisStatus.DONE_FALSE
        } else {
            //check peak types
            val peakTypes = Array(rawData.size) { PeakType.UNKNOWN }
            for (i in peakTypes.indices)
                peakTypes[i] = PeakType.UNKNOWN

            var numHPeak = 0
            for (i in NumAvgStart until NumAvgEnd) {
                // A peak must be at least 1.5, at least a quarter of the maximum and more than 1.5
                // times the average, and must be a local maximum or a plateau that falls to the
                // right.
                if (rawData[i] >= 1.5 && rawData[i] >= max / 4 && rawData[i] > 1.5 * Avg) {
                    if (rawData[i - 1] < rawData[i] && rawData[i] >= rawData[i + 1]) {
                        peakTypes[i] =
                            PeakType.HIGH_PEAK
                        numHPeak++
                    } else if (rawData[i - 1] == rawData[i] && rawData[i] > rawData[i + 1]) {
                        peakTypes[i] =
                            PeakType.HIGH_PEAK
                        numHPeak++
                    }
                } else {
                    continue
                }
            }

            // At least two peaks are needed to measure a gap.
            if (numHPeak < 2) {
                analyzerIFFTStatus = AnalysisStatus.DONE_FALSE
                return
            }

            //check distance between 2 high peaks
            var last_H = -1
            // Only neighbouring peak pairs are tested. With a 1 s span over 200 samples, each
            // index is 5 ms, so the pair must be more than 23 and fewer than 100 indices apart.
            for (i in peakTypes.indices) {
                if (peakTypes[i] == PeakType.HIGH_PEAK) {
                    if (last_H != -1) {
                        val diffTimeFor2PeaksInNanoseconds =
                            (i.toDouble() * diffTimeInNanoseconds / noSamples - last_H.toDouble() * diffTimeInNanoseconds / noSamples)

                        if (diffTimeFor2PeaksInNanoseconds > MIN_INTERVAL_BETWEEN_TAPS && diffTimeFor2PeaksInNanoseconds < MAX_INTERVAL_BETWEEN_TAPS) {
                            //Check 4 : Linear growth in the interval between the two bumps (line id, i)
                            val slope =
                                (rawData[i] - rawData[last_H]) / diffTimeFor2PeaksInNanoseconds

                            var notMatch = false
                            // Samples from last_H + 3 up to i - 3 must each stay at or below 80%
                            // of the straight line from the first peak to the second; a single
                            // sample above it rejects only this pair.
                            for (j in last_H + 2 + 1 until i - 2) {
                                val idealXValue = rawData[last_H] + slope *
                                    (j.toDouble() * diffTimeInNanoseconds / noSamples - last_H.toDouble() * diffTimeInNanoseconds / noSamples)
                                val value = rawData[j]

                                if (value > idealXValue * 0.8) {
                                    notMatch = true//value too high compared to the linear growth
                                    break
                                }
                            }

                            if (!notMatch) {
                                analyzerIFFTStatus = AnalysisStatus.DONE_TRUE
                                return
                            }
                        }
                    }
                    // Moves on to the next pair, whether or not the current pair was tested.
                    last_H = i
                }
            }

            // Reached when no neighbouring pair passed both the interval and the line test.
            analyzerIFFTStatus = AnalysisStatus.DONE_FALSE
        }
    }

}
