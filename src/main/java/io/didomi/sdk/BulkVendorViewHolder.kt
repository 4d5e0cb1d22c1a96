/*
 * Binds the bulk row of the TV vendors list and reports the user's switch changes. bind stores the
 * item, model and listener in fields. The one observer registered in init reads those fields on
 * each change, updates the item's checked state and the on/off label, and calls onBulkToggled.
 */
package io.didomi.sdk

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.didomi.sdk.adapters.BulkItem
import io.didomi.sdk.purpose.TVOnRecyclerItemListener
import io.didomi.sdk.switchlibrary.RMSwitch
import io.didomi.sdk.ui.tvviewholders.BulkViewHolder
import io.didomi.sdk.vendors.TVVendorsViewModel

/**
 * The TV vendors list's row that turns every vendor on or off.
 */
class BulkVendorViewHolder(val rootView: View, focusListener: OnFocusRecyclerViewListener) :
    BulkViewHolder(rootView, focusListener) {

    private var bulkItem: BulkItem? = null
    private var model: TVVendorsViewModel? = null
    private var listener: TVOnRecyclerItemListener<Vendor>? = null

    init {
        switchViewConsent.addSwitchObserver(object : RMSwitch.RMSwitchObserver {
            override fun onCheckStateChange(switchView: RMSwitch, isChecked: Boolean) {
                // No item is bound before the first bind or while bind is running, so switch
                // changes at those times are ignored.
                val item = bulkItem ?: return
                item.isChecked = isChecked
                showStatus(isChecked)
                listener?.onBulkToggled(isChecked)
            }
        })
    }

    private fun showStatus(isChecked: Boolean) {
        statusTextView.text = if (isChecked) model?.vendorOnLabel else model?.vendorOffLabel
    }

    fun bind(bulkItem: BulkItem, model: TVVendorsViewModel, listener: TVOnRecyclerItemListener<Vendor>?) {
        // Cleared first so that, should setting the switch below notify the observer, it returns
        // early instead of changing the previous item or reporting a toggle the user did not make.
        this.bulkItem = null
        this.model = model
        this.listener = listener
        titleView.text = bulkItem.title
        switchViewConsent.isChecked = bulkItem.isChecked
        showStatus(bulkItem.isChecked)
        // Set last, so only changes made after binding reach this item and the listener.
        this.bulkItem = bulkItem
    }

    companion object {
        fun from(parent: ViewGroup, focusListener: OnFocusRecyclerViewListener): BulkVendorViewHolder =
            BulkVendorViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tv_purpose_bulk, parent, false), focusListener)
    }
}
