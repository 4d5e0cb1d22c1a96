/*
 * Builds the phone and tablet consent screens. Each create method shows its fragment through the
 * activity's supportFragmentManager and returns it, so the caller gets a fragment that has already
 * been requested to show.
 */
package io.didomi.sdk.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialogFragment

import io.didomi.sdk.ConsentNoticeBottomFragment
import io.didomi.sdk.ConsentNoticePopupFragment
import io.didomi.sdk.PurposesFragment
import io.didomi.sdk.config.AppConfiguration

internal class MobileUIProvider(
    private val appConfiguration: AppConfiguration
) : UIProvider {

    override fun createNoticeFragment(activity: AppCompatActivity): AppCompatDialogFragment {
        // Only the exact position "bottom" picks the bottom fragment; any other value shows the
        // popup.
        return if (appConfiguration.notice.position == "bottom")
            ConsentNoticeBottomFragment.show(activity.supportFragmentManager)
        else
            ConsentNoticePopupFragment.show(activity.supportFragmentManager)
    }

    override fun createPreferencesFragment(activity: AppCompatActivity, shouldOpenVendors: Boolean): AppCompatDialogFragment {
        // shouldOpenVendors is passed unchanged to the purposes fragment.
        return PurposesFragment.show(activity.supportFragmentManager, shouldOpenVendors)
    }
}
