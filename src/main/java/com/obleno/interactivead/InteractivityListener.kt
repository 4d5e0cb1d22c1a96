package com.obleno.interactivead

import android.net.Uri
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdData

/**
 * Implemented by the host to take over coupon display and to observe skip and extend events for a
 * given ad.
 */
interface InteractivityListener {
    /**
     * Check if a coupon has to be presented.
     *
     * @param adBaseManager ad base manager of the ad.
     * @param couponUri coupon to be presented.
     * @return true, if the listener overrides presenting the coupon.
     */
    fun shouldOverrideCouponPresenting(
        adBaseManager: AdBaseManager,
        couponUri: Uri
    ): Boolean

    /**
     * Receive an interactivity event.
     *
     * @param adBaseManager ad base manager of the ad.
     * @param adData data of the ad.
     * @param event type of event.
     */
    fun onReceiveInteractivityEvent(
        adBaseManager: AdBaseManager,
        adData: AdData,
        event: InteractivityEvent
    )
}
