package io.didomi.sdk

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.didomi.sdk.ui.tvviewholders.CheckboxViewHolder
import io.didomi.sdk.vendors.TVOnVendorDetailListener
import io.didomi.sdk.vendors.TVVendorsViewModel

class VendorCheckboxViewHolder(rootView: View, focusListener: OnFocusRecyclerViewListener) :
        CheckboxViewHolder(rootView, focusListener) {

    fun bind(model: TVVendorsViewModel, listener: TVOnVendorDetailListener?) {
        // A non-2 state means checked. A null state leaves the checkbox as it was, which can be a
        // recycled row's value.
        model.selectedVendorLegIntState.value?.let { state ->
            legIntCheckbox.isChecked = state != 2
        }

        legIntCheckbox.setOnClickListener {
            // The checked state is flipped by hand before the model reads it, and the label
            // follows.
            legIntCheckbox.isChecked = !legIntCheckbox.isChecked
            model.onLegIntSwitchToggled(legIntCheckbox.isChecked)
            statusTextView.text = if (legIntCheckbox.isChecked) model.vendorLegIntOnLabel else model.vendorLegIntOffLabel
        }
        // Setting the listener made the box clickable: a tap goes to the row again, as the flip expects.
        legIntCheckbox.isClickable = false

        titleView.text = model.legitimateInterestDataProcessingTitle
        statusTextView.text = if (legIntCheckbox.isChecked) model.vendorLegIntOnLabel else model.vendorLegIntOffLabel

        rootView.setOnKeyListener(KeyEventListener(listener))
    }

    companion object {

        fun from(parent: ViewGroup, focusListener: OnFocusRecyclerViewListener): VendorCheckboxViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_tv_checkbox, parent, false)
            return VendorCheckboxViewHolder(view, focusListener)
        }
    }

    private class KeyEventListener(private val listener: TVOnVendorDetailListener?) : View.OnKeyListener {
        override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
            when (keyCode) {
                // Only key-up on DPAD right acts; its key-down is taken too, so it moves no focus
                // first. Other keys are left to default focus handling.
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (event?.action == KeyEvent.ACTION_UP) listener?.onLegIntClicked()
                    return true
                }
            }
            return false
        }
    }
}
