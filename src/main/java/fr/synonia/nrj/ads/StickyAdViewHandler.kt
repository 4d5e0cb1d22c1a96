/*
 * Implements the AbstractAdview hooks with no ad behaviour: getAdView always returns null, the
 * init, reset, stop and view hooks do nothing, and only the listener setter keeps state.
 */
package fr.synonia.nrj.ads

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View

import fr.redshift.videoplayerwithsticky.ads.AbstractAdview

class StickyAdViewHandler : AbstractAdview() {

    /**
     * Lateinit, so reading it before setVideoAdsListener runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mainVideoAdsListener: VideoAdsListener
    var stickyAdsEnabled : Boolean = false

    override fun getAdView(context: Context): View? {
        return null
    }

    override fun initAds(act: Activity, bundle: Bundle) {
    }

    override fun resetAdView() {
    }

    override fun stopAd() {
    }

    override fun setVideoAdsListener(listener: VideoAdsListener) {
        this.mainVideoAdsListener = listener
    }

    override fun initView(context: Context) {
    }

}
