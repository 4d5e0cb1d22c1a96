/*
 * View holder for a small divider row that binds no data, built through its companion factory.
 */
package io.didomi.sdk.ui.tvviewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.didomi.sdk.R

class DividerViewHolderSmall(rootView: View) : RecyclerView.ViewHolder(rootView) {

    companion object {
        /**
         * Inflates the small divider layout with the parent's context; the RecyclerView attaches
         * the view itself.
         */
        fun from(parent: ViewGroup): DividerViewHolderSmall {
            val layoutInflater = LayoutInflater.from(parent.context)
            val view = layoutInflater.inflate(R.layout.item_tv_divider_small, parent, false)
            return DividerViewHolderSmall(view)
        }
    }
}
