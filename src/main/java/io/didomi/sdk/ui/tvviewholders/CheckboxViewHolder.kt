/*
 * Base TV list row with a title, a checkbox, a status label and a detail icon. A click on the row
 * is forwarded to the checkbox. A focus change reports the adapter position, switches the checkbox
 * tint and both text colors together, and shows the detail icon only while the row has focus.
 * Subclasses bind data through the protected views.
 */
package io.didomi.sdk.ui.tvviewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.RecyclerView

import io.didomi.sdk.OnFocusRecyclerViewListener
import io.didomi.sdk.R

open class CheckboxViewHolder(
    val rootView: View,
    private val focusListener: OnFocusRecyclerViewListener
) : RecyclerView.ViewHolder(rootView) {

    /**
     * Private, so only the focus handler below changes this icon's visibility.
     */
    private val detailButtonView: ImageView = rootView.findViewById(R.id.checkbox_item_detail_button)
    protected val titleView: TextView = rootView.findViewById(R.id.checkbox_item_title)
    protected val legIntCheckbox: AppCompatCheckBox = rootView.findViewById(R.id.purpose_item_leg_int_switch)
    protected val statusTextView: TextView = rootView.findViewById(R.id.checkbox_consent_status)

    init {
        rootView.setOnClickListener {
            // The row click runs the checkbox's own click listener, if one is set.
            legIntCheckbox.callOnClick()
        }
        rootView.setOnFocusChangeListener { view, isFocused ->
            if (isFocused) {
                focusListener.onFocus(rootView, adapterPosition)
                // CompoundButtonCompat applies the tint list on API levels that lack a native
                // button tint setter.
                CompoundButtonCompat.setButtonTintList(
                    legIntCheckbox,
                    ContextCompat.getColorStateList(
                        legIntCheckbox.context,
                        R.color.didomi_tv_background_a
                    )
                )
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
                detailButtonView.visibility = View.VISIBLE
            } else {
                // Unfocused, the checkbox goes back to the didomi_tv_checkbox tint and the text to
                // the button text color.
                CompoundButtonCompat.setButtonTintList(
                    legIntCheckbox,
                    ContextCompat.getColorStateList(
                        legIntCheckbox.context,
                        R.color.didomi_tv_checkbox
                    )
                )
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
                // INVISIBLE rather than GONE keeps the icon's space, so the row does not reflow as
                // focus moves.
                detailButtonView.visibility = View.INVISIBLE
            }
        }
    }
}
