/*
 * Binds one purpose row of the TV purposes list and turns its switch and D-pad keys into listener
 * calls. The observer and key listener are set once in init and read the purpose, model and
 * listener that bind stores. The purpose field stays null while bind sets the switch, so only user
 * changes reach onItemToggled.
 */
package io.didomi.sdk

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.didomi.sdk.purpose.TVOnRecyclerItemListener
import io.didomi.sdk.purpose.TVPurposesViewModel
import io.didomi.sdk.switchlibrary.RMSwitch
import io.didomi.sdk.ui.tvviewholders.SwitchViewHolder

/**
 * A purpose in the TV purposes list: a click switches it, the right key opens its detail.
 */
internal class PurposeViewHolder(val rootView: View, focusListener: OnFocusRecyclerViewListener) :
    SwitchViewHolder(rootView, focusListener) {

    private var purpose: Purpose? = null
    private var model: TVPurposesViewModel? = null
    private var listener: TVOnRecyclerItemListener<Purpose>? = null

    init {
        switchViewConsent.addSwitchObserver(object : RMSwitch.RMSwitchObserver {
            override fun onCheckStateChange(switchView: RMSwitch, isChecked: Boolean) {
                // Returns early during bind, when purpose is null, so a recycled row's
                // programmatic switch change is not reported.
                val item = purpose ?: return
                showStatus(isChecked)
                listener?.onItemToggled(item, isChecked)
            }
        })
        rootView.setOnKeyListener { _, keyCode, event ->
            when {
                // The key-down of right and left is taken too: one press moves no focus before its key-up acts.
                event.action != KeyEvent.ACTION_UP -> keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                // Reads the field at key-up time. Before the first bind completes, onItemClicked
                // therefore receives null.
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> { listener?.onItemClicked(purpose); true }
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> { listener?.onItemLeftClicked(); true }
                else -> false
            }
        }
    }

    private fun showStatus(isChecked: Boolean) {
        statusTextView.text = if (isChecked) model?.purposeConsentOnLabel else model?.purposeConsentOffLabel
    }

    fun bind(purpose: Purpose, isChecked: Boolean, listener: TVOnRecyclerItemListener<Purpose>?, model: TVPurposesViewModel) {
        // Cleared before the switch is set so the observer skips that change. It is restored as
        // the last step.
        this.purpose = null
        this.model = model
        this.listener = listener
        // The title comes from the model rather than from the purpose's own name.
        titleView.text = model.getPurposeName(purpose)
        switchViewConsent.isChecked = isChecked
        showStatus(isChecked)
        this.purpose = purpose
    }

    companion object {
        fun from(parent: ViewGroup, focusListener: OnFocusRecyclerViewListener): PurposeViewHolder =
            PurposeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tv_purpose, parent, false), focusListener)
    }
}
