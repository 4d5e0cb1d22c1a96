/*
 * Forwards a click on any view to the wrapped RMSwitch's own click handling.
 */
package io.didomi.sdk

import android.view.View

import io.didomi.sdk.switchlibrary.RMSwitch

internal class RMSwitchClickListener(private val rms: RMSwitch) : View.OnClickListener {
    override fun onClick(v: View?) {
        rms.callOnClick()
    }
}
