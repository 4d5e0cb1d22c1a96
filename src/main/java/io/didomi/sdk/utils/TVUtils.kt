package io.didomi.sdk.utils

import androidx.fragment.app.FragmentManager
import io.didomi.sdk.switchlibrary.RMSwitch

object TVUtils {

    /**
     * The switch is driven by its row (which forwards clicks to it), so it does not take focus
     * itself.
     */
    @JvmStatic
    fun enableSwitch(switch: RMSwitch) {
        switch.isEnabled = true
        switch.isFocusable = false
    }

    /** Runs [action] once, when the back stack of [fragmentManager] is next empty (the detail shown on it closed). */
    @JvmStatic
    fun doWhenBackStackEmpties(fragmentManager: FragmentManager, action: () -> Unit) {
        fragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                if (fragmentManager.backStackEntryCount > 0) return
                fragmentManager.removeOnBackStackChangedListener(this)
                action()
            }
        })
    }
}
