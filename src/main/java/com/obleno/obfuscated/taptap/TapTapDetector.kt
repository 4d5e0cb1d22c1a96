package com.obleno.obfuscated.taptap

import com.obleno.interactivead.detection.DetectorAlgorithm
import com.obleno.interactivead.detection.taptap.TapTapAlgorithm
import com.obleno.interactivead.internal.model.MethodTypeData
import com.obleno.obfuscated.simple.SimpleDetector

/**
 * A double tap on the device, found by [TapTapAlgorithm] in the accelerometer's spectrum.
 */
internal class TapTapDetector(methodTypeData: MethodTypeData) : SimpleDetector(methodTypeData) {

    override fun start() = start(TapTapAlgorithm(context))

    override fun onDetected(algorithm: DetectorAlgorithm, results: List<String>?) = detected()
}
