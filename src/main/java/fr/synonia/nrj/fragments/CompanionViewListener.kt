package fr.synonia.nrj.fragments

import android.net.Uri
import com.ad.core.companion.AdCompanionView
import timber.log.Timber

/**
 * Listening the companion events and logging them.
 */
class CompanionViewListener : AdCompanionView.Listener {
    /**
     * Calls when ad displays giving the containing view as a param.
     *
     * @param adCompanionView an ad instance
     */
    override fun didDisplayAd(adCompanionView: AdCompanionView) {
        Timber.tag("COMPANIONVIEW: ").d("Display Ad")
    }

    override fun didEndDisplay(adCompanionView: AdCompanionView) {
        Timber.tag("COMPANIONVIEW: ").d("End Display Ad")
    }

    /**
     * Calls when ad fails to display giving the containing view and **Error** as params.
     *
     * @param adCompanionView an ad instance
     * @param error describes the reason why ad wasn't displayed
     */
    override fun didFailToDisplayAd(adCompanionView: AdCompanionView, error: Error) {
        // The error is passed as the throwable, so Timber logs its stack trace along with the
        // message.
        Timber.tag("COMPANIONVIEW: ").d(error, "Display Ad Failed: ")
    }

    /**
     * Only logged. Nothing here rebuilds the view when the render process dies or crashes.
     */
    override fun onRenderProcessGone(adCompanionView: AdCompanionView, didCrash: Boolean) {
        Timber.tag("COMPANIONVIEW: ").d("onRenderProcessGone: did crash: %s", didCrash)
    }

    /**
     * Returning false leaves the click-through to the ad SDK. This listener only logs it.
     */
    override fun shouldOverrideClickThrough(adCompanionView: AdCompanionView, uri: Uri): Boolean {
        Timber.tag("COMPANIONVIEW: ").d("shouldOverrideClickThrough")
        return false
    }

    override fun willLeaveApplication(adCompanionView: AdCompanionView) {
        Timber.tag("COMPANIONVIEW: ").d("willLeaveApplication")
    }

    override fun willLoadAd(adCompanionView: AdCompanionView) {
        Timber.tag("COMPANIONVIEW: ").d("willLoadAd")
    }
}
