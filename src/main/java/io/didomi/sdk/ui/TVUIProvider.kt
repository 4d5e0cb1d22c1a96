/*
 * On TV, the notice and preferences screens open as separate activities. Each method starts its
 * activity and then returns a newly built fragment that this code neither shows nor adds to a
 * manager.
 */
package io.didomi.sdk.ui

import android.content.Intent

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialogFragment

import io.didomi.sdk.TVConsentNoticeFragment
import io.didomi.sdk.TVNoticeDialogActivity
import io.didomi.sdk.TVPreferencesDialogActivity
import io.didomi.sdk.TVPurposesFragment

internal class TVUIProvider : UIProvider {

    override fun createNoticeFragment(activity: AppCompatActivity): AppCompatDialogFragment {
        activity.startActivity(Intent(activity, TVNoticeDialogActivity::class.java))

        return TVConsentNoticeFragment()
    }

    override fun createPreferencesFragment(activity: AppCompatActivity, shouldOpenVendors: Boolean): AppCompatDialogFragment {
        activity.startActivity(Intent(
            activity,
            TVPreferencesDialogActivity::class.java
        ).also {
            // The flag travels as the "OPEN_VENDORS" extra, so the receiving side must read that
            // exact key.
            it.putExtra("OPEN_VENDORS", shouldOpenVendors)
        })

        return TVPurposesFragment()
    }
}
