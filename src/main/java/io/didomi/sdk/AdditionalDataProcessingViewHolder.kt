/*
 * Row of the TV purposes list for one additional data processing. bind shows its title through the
 * base holder and makes a click pass the processing to the listener; from inflates the
 * title-with-arrow row.
 */
package io.didomi.sdk

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.didomi.sdk.models.DataProcessing
import io.didomi.sdk.purpose.TVOnRecyclerItemListener
import io.didomi.sdk.purpose.TVPurposesViewModel
import io.didomi.sdk.ui.tvviewholders.TitleArrowViewHolder

/**
 * An additional data processing in the TV purposes list; a click opens it.
 */
internal class AdditionalDataProcessingViewHolder(val rootView: View, focusListener: OnFocusRecyclerViewListener) :
    TitleArrowViewHolder(rootView, focusListener) {

    fun bind(title: String, model: TVPurposesViewModel, dataProcessing: DataProcessing, listener: TVOnRecyclerItemListener<DataProcessing>?) {
        bind(title)
        // With a null listener the row still takes clicks, but nothing happens.
        rootView.setOnClickListener { listener?.onItemClicked(dataProcessing) }
    }

    companion object {
        /**
         * Inflated with attachToRoot false because the RecyclerView attaches the row itself.
         */
        fun from(parent: ViewGroup, focusListener: OnFocusRecyclerViewListener): AdditionalDataProcessingViewHolder =
            AdditionalDataProcessingViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tv_title_arrow, parent, false), focusListener)
    }
}
