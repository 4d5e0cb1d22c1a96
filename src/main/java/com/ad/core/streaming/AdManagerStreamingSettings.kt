package com.ad.core.streaming

import com.obleno.common.AdPlayer

/**
 * The settings of an AdStreamManager: the player that plays the stream and its ads, and DVR.
 */
class AdManagerStreamingSettings private constructor(
    val adPlayerInstance: AdPlayer?,
    val dvrEnabled: Boolean
) {
    class Builder {
        private var adPlayerInstance: AdPlayer? = null
        private var dvrEnabled = false

        fun adPlayerInstance(adPlayer: AdPlayer?) = apply { adPlayerInstance = adPlayer }

        fun dvrEnabled(enabled: Boolean) = apply { dvrEnabled = enabled }

        fun build() = AdManagerStreamingSettings(adPlayerInstance, dvrEnabled)
    }
}
