/*
 * Holds shake-detection tuning values that cannot change once built; a Builder starts from
 * defaults, takes overrides and copies them into the settings in build.
 */
package com.obleno.interactivead.detection.shake

/**
 * Only Builder.build can create instances, and the internal fields are visible only inside this
 * module.
 */
class ShakeDetectorSettings private constructor(
    internal val accelerationThreshold: Double,
    internal val maxWindowSize: Double,
    internal val minWindowSize: Double,
    internal val minQueueSize: Int,
    internal val accelerometerFrequency: Double
) {

    class Builder {
        var accelerationThreshold = 13.0
            private set
        var maxWindowSize = .5
            private set
        var minWindowSize = .25
            private set
        var minQueueSize = 4
            private set
        var accelerometerFrequency = 30.0
            private set

        /**
         * Takes the builder's current values at call time, so later changes to the builder leave
         * settings already built as they were.
         */
        fun build() = ShakeDetectorSettings(
            accelerationThreshold,
            maxWindowSize,
            minWindowSize,
            minQueueSize,
            accelerometerFrequency
        )

        fun withAcceleration(acceleration: Double) = apply { accelerationThreshold = acceleration }
        fun withAccelerometerFrequency(frequency: Double) { accelerometerFrequency = frequency }
        fun withMaxWindowSize(size: Double) = apply { maxWindowSize = size }
        fun withMinQueueSize(size: Int) { minQueueSize = size }
        fun withMinWindowSize(size: Double) = apply { minWindowSize = size }
    }
}
