/*
 * Declares the operations for OMSDK tracking of an ad. They cover initializing, setting up
 * factories, starting tracking with the ad's verifications and playback details, reporting
 * playback events such as quartiles, pause, volume change and skip, finishing and cleaning up, and
 * registering listeners told when initialization finishes.
 */
package com.obleno.omsdk.plugin.internal

import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.Verification
import com.obleno.obfuscated.omsdk.OmsdkTestParams

interface OmsdkModelInterface {
    fun initialize()
    fun setupOmsdkFactories()
    fun cleanup()
    fun finishOmsdkTracking()
    fun setupAndStartOmsdkTracking(
        allVastVerifications: List<Verification>,
        adType: Ad.AdType,
        adId: String?,
        skipOffset: Double?,
        duration: Double,
        volume: Float,
        omsdkTestParams: OmsdkTestParams,
        videoViewId: Int?
    )

    fun onComplete()
    fun onError(msg: String)
    fun onFirstQuartile()
    fun onMidpoint()
    fun onPause()
    fun onPlayerVolumeChange(newVolume: Float)
    fun onResume()
    fun onSkip()
    fun onThirdQuartile()

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    interface Listener{
        fun onInitializationFinish()
    }
}
