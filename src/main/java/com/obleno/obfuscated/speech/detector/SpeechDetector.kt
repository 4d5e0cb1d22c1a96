package com.obleno.obfuscated.speech.detector

import com.obleno.interactivead.InteractivityManager
import com.obleno.interactivead.detection.DetectorAlgorithm
import com.obleno.interactivead.internal.model.MethodTypeData
import com.obleno.interactivead.internal.model.SpeechParams
import com.obleno.obfuscated.generic.GenericDetector
import java.util.Locale
import com.obleno.obfuscated.speech.SpeechDetector as SpeechAlgorithm

/**
 * Listens (through the speech algorithm) for the ad's trigger keywords, action key 0, and for each
 * of its multiple keywords, action key = the keyword's id. The microphone stays open at most the
 * module's maxMicOpen seconds.
 */
internal class SpeechDetector(methodTypeData: MethodTypeData) : GenericDetector(methodTypeData) {

    private val params get() = methodTypeData.params as? SpeechParams

    override fun start() {
        val config = InteractivityManager.configInteractiveAd
        start(SpeechAlgorithm(
            context,
            params?.language ?: Locale.getDefault().toLanguageTag(),
            (config.maxMicOpen * 1000).toLong(),
            params?.silenceDuration,
            params?.silenceDuration != null,
            config.ignoreSilenceDuration
        ))
    }

    /** The action key of the first keyword heard in the results, or null. */
    private fun keyHeard(results: List<String>): Int? {
        fun heard(keywords: List<String>?) =
            keywords.orEmpty().any { keyword -> results.any { it.contains(keyword, ignoreCase = true) } }
        if (heard(params?.triggerKeyword)) return 0
        return params?.multipleKeywords?.firstOrNull { heard(it.triggerKeyword) }?.id
    }

    override fun onDetected(algorithm: DetectorAlgorithm, results: List<String>?) {
        val key = keyHeard(results.orEmpty())
        if (key != null) {
            listener?.get()?.didDetect(this, key)
        } else {
            listener?.get()?.didNotDetect(this)
        }
    }
}
