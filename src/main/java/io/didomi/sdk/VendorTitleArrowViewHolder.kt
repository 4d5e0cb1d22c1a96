/*
 * Binds a TV row that opens a sub-screen: bind sets the title through the base holder and runs one
 * callback on a click or on the right key, and from inflates the row for an adapter.
 */
package io.didomi.sdk

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.didomi.sdk.ui.tvviewholders.TitleArrowViewHolder

/**
 * A row of the TV vendor detail that opens a sub-screen (click or right key).
 */
class VendorTitleArrowViewHolder(val rootView: View, focusListener: OnFocusRecyclerViewListener) :
    TitleArrowViewHolder(rootView, focusListener) {

    fun bind(title: String, callback: () -> Unit) {
        bind(title)
        rootView.setOnClickListener { callback() }
        rootView.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // The right key's key-down is consumed too, without acting, so focus never leaves
                // the row before the key-up runs the callback.
                if (event.action == KeyEvent.ACTION_UP) callback()
                true
            } else false
        }
    }

    companion object {
        fun from(parent: ViewGroup, focusListener: OnFocusRecyclerViewListener): VendorTitleArrowViewHolder =
            VendorTitleArrowViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tv_title_arrow, parent, false), focusListener)
    }
}
