/*
 * View holder for the TV read-more header row. It binds no data of its own.
 */
package io.didomi.sdk.ui.tvviewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.didomi.sdk.R

class HeaderViewHolder(
    rootView: View
) : RecyclerView.ViewHolder(rootView) {

    companion object {
        /**
         * Inflates the header layout with the parent's context and leaves attachment to the
         * RecyclerView, since attachToRoot is false.
         */
        fun from(parent: ViewGroup): HeaderViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val view = layoutInflater.inflate(R.layout.item_tv_read_more_header, parent, false)
            return HeaderViewHolder(
                view
            )
        }
    }
}
