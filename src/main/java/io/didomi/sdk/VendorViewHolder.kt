/*
 * Shows one vendor of the TV list with a switch and a status label. bind stores the vendor, view
 * model and listener that the switch observer and key listener set up in init read later. A switch
 * change updates the label and reports a toggle. The right key selects the vendor in the view
 * model and opens its detail, and the left key reports a left click.
 */
package io.didomi.sdk

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.didomi.sdk.purpose.TVOnRecyclerItemListener
import io.didomi.sdk.switchlibrary.RMSwitch
import io.didomi.sdk.ui.tvviewholders.SwitchViewHolder
import io.didomi.sdk.vendors.TVVendorsViewModel

/**
 * A vendor in the TV vendors list: a click switches it, the right key opens its detail.
 */
class VendorViewHolder(val rootView: View, focusListener: OnFocusRecyclerViewListener) :
    SwitchViewHolder(rootView, focusListener) {

    /**
     * Null until bind ends, and the switch observer returns early while it is, so no toggle
     * reaches the listener before a vendor is bound.
     */
    private var vendor: Vendor? = null
    private var model: TVVendorsViewModel? = null
    private var listener: TVOnRecyclerItemListener<Vendor>? = null

    init {
        switchViewConsent.addSwitchObserver(object : RMSwitch.RMSwitchObserver {
            override fun onCheckStateChange(switchView: RMSwitch, isChecked: Boolean) {
                val item = vendor ?: return
                showStatus(isChecked)
                listener?.onItemToggled(item, isChecked)
            }
        })
        rootView.setOnKeyListener { _, keyCode, event ->
            when {
                // The key-down of right and left is taken too: one press moves no focus before its key-up acts.
                event.action != KeyEvent.ACTION_UP -> keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                // Selection and state setup in the view model happen before onItemClicked, so the
                // listener runs after the view model already holds this vendor.
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    model?.setSelectedVendor(vendor)
                    vendor?.let { model?.initializeSelectedVendorStates(it) }
                    listener?.onItemClicked(vendor)
                    true
                }
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> { listener?.onItemLeftClicked(); true }
                else -> false
            }
        }
    }

    private fun showStatus(isChecked: Boolean) {
        statusTextView.text = if (isChecked) model?.vendorOnLabel else model?.vendorOffLabel
    }

    fun bind(vendor: Vendor, isChecked: Boolean, listener: TVOnRecyclerItemListener<Vendor>?, model: TVVendorsViewModel) {
        // Cleared first so any switch callback raised by setting isChecked below returns early
        // instead of reporting a toggle; the last line of bind restores it.
        this.vendor = null
        this.model = model
        this.listener = listener
        titleView.text = vendor.name
        switchViewConsent.isChecked = isChecked
        showStatus(isChecked)
        this.vendor = vendor
    }

    companion object {
        fun from(parent: ViewGroup, focusListener: OnFocusRecyclerViewListener): VendorViewHolder =
            VendorViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tv_purpose, parent, false), focusListener)
    }
}
