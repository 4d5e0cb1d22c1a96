/*
 * Binds the consent row of the TV vendor detail to a TVVendorsViewModel. bind copies the selected
 * vendor's consent state into the switch and labels. The switch observer set in init sends user
 * changes back through onDetailVendorSwitchToggled. The model field is cleared during bind so the
 * programmatic switch update is not sent back.
 */
package io.didomi.sdk

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.didomi.sdk.switchlibrary.RMSwitch
import io.didomi.sdk.ui.tvviewholders.SwitchViewHolder
import io.didomi.sdk.vendors.TVOnVendorDetailListener
import io.didomi.sdk.vendors.TVVendorsViewModel

/**
 * The consent switch of the selected vendor in the TV vendor detail; the right key opens its
 * consent purposes.
 */
class VendorConsentViewHolder(val rootView: View, focusListener: OnFocusRecyclerViewListener) :
    SwitchViewHolder(rootView, focusListener) {

    private var model: TVVendorsViewModel? = null

    init {
        switchViewConsent.addSwitchObserver(object : RMSwitch.RMSwitchObserver {
            override fun onCheckStateChange(switchView: RMSwitch, isChecked: Boolean) {
                // Null while bind sets the switch, so that change neither reaches the model nor
                // rewrites the label.
                val model = model ?: return
                model.onDetailVendorSwitchToggled(isChecked)
                statusTextView.text = if (isChecked) model.vendorOnLabel else model.vendorOffLabel
            }
        })
    }

    fun bind(model: TVVendorsViewModel, listener: TVOnVendorDetailListener?) {
        this.model = null
        // Only state 2 counts as checked. Any other value, or a null state, shows the switch off.
        val isChecked = model.selectedVendorConsentState.value == 2
        switchViewConsent.isChecked = isChecked
        titleView.text = model.consentDataProcessingTitle
        statusTextView.text = if (isChecked) model.vendorOnLabel else model.vendorOffLabel
        rootView.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // The right key is consumed on both down and up, but the listener is called only
                // on key-up, so one press calls onConsentClicked once. Other keys pass through.
                if (event.action == KeyEvent.ACTION_UP) listener?.onConsentClicked()
                true
            } else false
        }
        // Set last, after the switch and labels match the model, so later switch changes are
        // passed on.
        this.model = model
    }

    companion object {
        fun from(parent: ViewGroup, focusListener: OnFocusRecyclerViewListener): VendorConsentViewHolder =
            VendorConsentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tv_purpose, parent, false), focusListener)
    }
}
