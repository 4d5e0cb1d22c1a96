/*
 * Open base class for a focusable RecyclerView row with a title and a detail icon. The constructor
 * installs a focus handler that recolours the title and shows or hides the icon. If a listener was
 * given, the handler also reports the focused position to it. bind sets the title.
 */
package io.didomi.sdk.ui.tvviewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import io.didomi.sdk.OnFocusRecyclerViewListener
import io.didomi.sdk.R

open class TitleArrowViewHolder(
    rootView: View,
    private val focusListener: OnFocusRecyclerViewListener? = null
) : RecyclerView.ViewHolder(rootView) {
    private val titleView: TextView = rootView.findViewById(R.id.item_title)
    private val detailButton: ImageView = rootView.findViewById(R.id.purpose_item_detail_button)

    init {
        rootView.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    // Notify the parent that the current item is focused
                    focusListener?.onFocus(rootView, adapterPosition)
                    titleView.setTextColor(
                        ContextCompat.getColor(
                            rootView.context,
                            R.color.didomi_tv_background_a
                        )
                    )
                    detailButton.visibility = View.VISIBLE
                } else {
                    titleView.setTextColor(
                        ContextCompat.getColor(
                            rootView.context,
                            R.color.didomi_tv_button_text
                        )
                    )
                    // INVISIBLE keeps the icon's space, so the title does not move as focus
                    // changes.
                    detailButton.visibility = View.INVISIBLE
                }
            }
        }
    }

    fun bind(text: String) {
        titleView.text = text
    }
}
