package io.didomi.sdk

/**
 * The host of the TV notice: told when the privacy policy is asked for and when the notice is done.
 */
interface TVNoticeFragmentListener {
    fun onPrivacyPolicyClicked()

    fun onNoticeDismissed()
}
