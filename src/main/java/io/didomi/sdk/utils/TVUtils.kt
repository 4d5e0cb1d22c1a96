package io.didomi.sdk.utils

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
}
