/*
 * View holder for a spacer row that binds no data. Its companion factory inflates the filler
 * layout for the given parent.
 */
package io.didomi.sdk.ui.tvviewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.didomi.sdk.R

class BottomSpaceFillerViewHolder(rootView: View) :
    RecyclerView.ViewHolder(rootView) {

    companion object {
        fun from(parent: ViewGroup): BottomSpaceFillerViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val view =
                layoutInflater.inflate(R.layout.item_tv_big_space_filler, parent, false)
            return BottomSpaceFillerViewHolder(
                view
            )
        }
    }
}
