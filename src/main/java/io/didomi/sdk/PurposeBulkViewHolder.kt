/*
 * Binds the bulk row of the TV purposes list and routes its switch and D-pad keys to the list's
 * listener. The switch observer and key listener are set once in init and, on each event, read the
 * item, model and listener that bind stores. bind clears the item while it sets the switch, so
 * that programmatic update is not reported as a user toggle.
 */
package io.didomi.sdk

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.didomi.sdk.adapters.BulkItem
import io.didomi.sdk.purpose.TVOnRecyclerItemListener
import io.didomi.sdk.purpose.TVPurposesViewModel
import io.didomi.sdk.switchlibrary.RMSwitch
import io.didomi.sdk.ui.tvviewholders.BulkViewHolder

/**
 * The TV purposes list's row that turns every purpose on or off.
 */
internal class PurposeBulkViewHolder(val rootView: View, focusListener: OnFocusRecyclerViewListener) :
    BulkViewHolder(rootView, focusListener) {

    private var bulkItem: BulkItem? = null
    private var model: TVPurposesViewModel? = null
    private var listener: TVOnRecyclerItemListener<Purpose>? = null

    init {
        switchViewConsent.addSwitchObserver(object : RMSwitch.RMSwitchObserver {
            override fun onCheckStateChange(switchView: RMSwitch, isChecked: Boolean) {
                // Null while bind sets the switch. That change returns here without writing back
                // to the item or calling onBulkToggled.
                val item = bulkItem ?: return
                item.isChecked = isChecked
                showStatus(isChecked)
                listener?.onBulkToggled(isChecked)
            }
        })
        rootView.setOnKeyListener { _, keyCode, event ->
            when {
                // The key-down of right and left is taken too: one press moves no focus before its key-up acts.
                event.action != KeyEvent.ACTION_UP -> keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                // The row has no detail to open.
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> true
                // Left hands control back through onItemLeftClicked and consumes the key whether
                // or not a listener is set.
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> { listener?.onItemLeftClicked(); true }
                else -> false
            }
        }
    }

    private fun showStatus(isChecked: Boolean) {
        // Before a model is bound, both labels are null, which leaves the status text empty.
        statusTextView.text = if (isChecked) model?.purposeOnLabel else model?.purposeOffLabel
    }

    fun bind(bulkItem: BulkItem, model: TVPurposesViewModel, listener: TVOnRecyclerItemListener<Purpose>?) {
        // Cleared first so the switch observer ignores the isChecked assignment below. It is set
        // again only once the view matches the item.
        this.bulkItem = null
        this.model = model
        this.listener = listener
        titleView.text = bulkItem.title
        switchViewConsent.isChecked = bulkItem.isChecked
        showStatus(bulkItem.isChecked)
        this.bulkItem = bulkItem
    }

    companion object {
        fun from(parent: ViewGroup, focusListener: OnFocusRecyclerViewListener): PurposeBulkViewHolder =
            PurposeBulkViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tv_purpose_bulk, parent, false), focusListener)
    }
}
