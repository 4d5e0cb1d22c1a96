/*
 * Creates a RecyclerView row that only takes up space. from inflates the filler layout, and there
 * is no bind because the row shows no data.
 */
package io.didomi.sdk.ui.tvviewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.didomi.sdk.R

class TopSpaceFillerViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

    companion object {
        fun from(parent: ViewGroup): TopSpaceFillerViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val item = inflater.inflate(R.layout.item_tv_small_space_filler, parent, false)
            return TopSpaceFillerViewHolder(item)
        }
    }
}
