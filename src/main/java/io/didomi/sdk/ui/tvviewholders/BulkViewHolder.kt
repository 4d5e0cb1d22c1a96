/*
 * Base TV list row with a title, a consent switch and a status label. Gaining focus reports the
 * row's adapter position to the listener and recolors the text; losing focus restores it. A click
 * on the row is forwarded to the switch, so remote selection toggles it. Subclasses reach the
 * views through the protected fields.
 */
package io.didomi.sdk.ui.tvviewholders

import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import io.didomi.sdk.OnFocusRecyclerViewListener
import io.didomi.sdk.R
import io.didomi.sdk.switchlibrary.RMSwitch

open class BulkViewHolder(
    private val rootView: View,
    private val focusListener: OnFocusRecyclerViewListener
) : RecyclerView.ViewHolder(rootView) {

    protected val titleView: TextView = rootView.findViewById(R.id.purpose_item_title)
    protected val switchViewConsent: RMSwitch = rootView.findViewById(R.id.purpose_item_switch)
    protected val statusTextView: TextView = rootView.findViewById(R.id.purpose_consent_status)

    init {
        // disabling animation
        switchViewConsent.setAnimationDuration(0)
        rootView.setOnFocusChangeListener { view, isFocused ->
            if (isFocused) {
                // adapterPosition can be RecyclerView.NO_POSITION if the holder is not bound when
                // focus arrives.
                focusListener.onFocus(rootView, adapterPosition)
                // Focused rows use the background_a color for title and status; the else branch
                // restores the button text color.
                titleView.setTextColor(
                    ContextCompat.getColor(
                        rootView.context,
                        R.color.didomi_tv_background_a
                    )
                )
                statusTextView.setTextColor(
                    ContextCompat.getColor(
                        rootView.context,
                        R.color.didomi_tv_background_a
                    )
                )
            } else {
                titleView.setTextColor(
                    ContextCompat.getColor(
                        rootView.context,
                        R.color.didomi_tv_button_text
                    )
                )
                statusTextView.setTextColor(
                    ContextCompat.getColor(
                        rootView.context,
                        R.color.didomi_tv_button_text
                    )
                )
            }
        }
        rootView.setOnClickListener {
            // callOnClick runs whatever click listener is set on the switch, so the toggle
            // behavior comes from the switch itself.
            switchViewConsent.callOnClick()
        }
    }
}
