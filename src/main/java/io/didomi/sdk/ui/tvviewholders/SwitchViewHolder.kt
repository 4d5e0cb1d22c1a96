/*
 * Base RecyclerView row for a TV list item with a title, a status text, a consent switch and a
 * detail icon. The constructor looks up these views and installs the focus and click handlers, and
 * subclasses fill in the protected views. A focus change reports the row position to the shared
 * focus listener and recolours both texts. A row click is forwarded to the switch.
 */
package io.didomi.sdk.ui.tvviewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import io.didomi.sdk.OnFocusRecyclerViewListener
import io.didomi.sdk.R
import io.didomi.sdk.switchlibrary.RMSwitch
import io.didomi.sdk.utils.TVUtils

open class SwitchViewHolder(
    rootView: View,
    private val focusListener: OnFocusRecyclerViewListener
) : RecyclerView.ViewHolder(rootView) {
    /**
     * This icon is visible only while the row has focus. INVISIBLE, unlike GONE, keeps the icon's
     * space, so the row layout does not shift as focus moves.
     */
    private val detailButton: ImageView = rootView.findViewById(R.id.purpose_item_detail_button)
    protected val titleView: TextView = rootView.findViewById(R.id.purpose_item_title)
    protected val switchViewConsent: RMSwitch = rootView.findViewById(R.id.purpose_item_switch)
    protected val statusTextView: TextView = rootView.findViewById(R.id.purpose_consent_status)

    init {
        switchViewConsent.setAnimationDuration(0)
        TVUtils.enableSwitch(switchViewConsent)

        // Handle focus change events
        rootView.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    // adapterPosition can be RecyclerView.NO_POSITION (-1) while the item waits
                    // for a layout update, and that value is passed on unchanged.
                    focusListener.onFocus(rootView, adapterPosition)
                    titleView.setTextColor(
                        ContextCompat.getColor(rootView.context, R.color.didomi_tv_background_a)
                    )
                    statusTextView.setTextColor(
                        ContextCompat.getColor(rootView.context, R.color.didomi_tv_background_a)
                    )
                    detailButton.visibility = View.VISIBLE
                } else {
                    titleView.setTextColor(
                        ContextCompat.getColor(rootView.context, R.color.didomi_tv_button_text)
                    )
                    statusTextView.setTextColor(
                        ContextCompat.getColor(rootView.context, R.color.didomi_tv_button_text)
                    )
                    detailButton.visibility = View.INVISIBLE
                }
            }
        }


        // The row click listener triggers a click on the switch
        rootView.setOnClickListener {
            // callOnClick runs only the switch's own OnClickListener, if one is set. Without a
            // listener it returns false and nothing happens.
            switchViewConsent.callOnClick()
        }
    }
}
