package com.ad.core

import com.google.android.gms.ads.identifier.AdvertisingIdClient

object AdvertisementSettings {
    /**
     * The advertising id, or null when it cannot be had or the user limits ad tracking. Blocks:
     * not for the main thread.
     */
    fun getAdvertisingIdSync(): String? {
        val context = AdSDK.applicationContext ?: return null
        return try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            if (info.isLimitAdTrackingEnabled) null else info.id
        } catch (e: Exception) {
            null
        }
    }
}
