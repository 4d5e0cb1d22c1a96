/*
 * Builds the three-row list of a TV vendor's detail page for one legal type: a header, a title row
 * with the vendor name and the legal subtitle, and a text row with the legal description, all read
 * from TVVendorsViewModel. updateRecyclerItems fills the list at construction. The RecyclerView
 * callbacks then map each row's subclass to a view type, create the matching holder and bind its
 * text, with stable ids taken from each item's id.
 */
package io.didomi.sdk.vendors

import android.view.ViewGroup
import io.didomi.sdk.adapters.TVReadMoreRecyclerItem
import io.didomi.sdk.ui.tvviewholders.HeaderViewHolder
import io.didomi.sdk.ui.tvviewholders.LegalDescriptionViewHolder
import io.didomi.sdk.ui.tvviewholders.TitleDescriptionViewHolder

internal class TVVendorAdditionalInfoAdapter(private val model: TVVendorsViewModel, private val legalType: VendorLegalType) :
    androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {
    /**
     * Rebuilt only by updateRecyclerItems; adapter positions index straight into it.
     */
    private val recyclerItems: MutableList<TVReadMoreRecyclerItem> = mutableListOf()

    init {
        updateRecyclerItems()
        // Stable ids let RecyclerView match rows by getItemId instead of by position.
        setHasStableIds(true)
    }

    override fun getItemCount(): Int {
        return recyclerItems.size
    }

    override fun getItemId(position: Int): Long {
        // Derived from the hash of the item's id, so two items with equal ids share an item id.
        return recyclerItems[position].id.hashCode().toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // The when covers all three subclasses, so a new subclass needs a type here and a holder
        // in onCreateViewHolder.
        return when (recyclerItems[position]) {
            is TVReadMoreRecyclerItem.TitleDescriptionItem -> TVReadMoreRecyclerItem.ITEM_VIEW_TYPE_TITLE_DESCRIPTION
            is TVReadMoreRecyclerItem.TextItem -> TVReadMoreRecyclerItem.ITEM_VIEW_TYPE_TEXT
            is TVReadMoreRecyclerItem.HeaderItem -> TVReadMoreRecyclerItem.ITEM_VIEW_TYPE_HEADER
        }

    }

    override fun onAttachedToRecyclerView(recyclerView: androidx.recyclerview.widget.RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

    }


    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        // Header holders fall through and get no binding. The casts rely on getItemViewType and
        // onCreateViewHolder pairing each row type with its holder.
        when (holder) {
            is LegalDescriptionViewHolder -> {
                val item = recyclerItems[position] as TVReadMoreRecyclerItem.TextItem
                holder.bind(item.text)
            }
            is TitleDescriptionViewHolder -> {
                val item = recyclerItems[position] as TVReadMoreRecyclerItem.TitleDescriptionItem
                holder.bind(item.title, item.description)
            }
        }

    }

    override
    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        return if (viewType == TVReadMoreRecyclerItem.ITEM_VIEW_TYPE_TITLE_DESCRIPTION) {
            TitleDescriptionViewHolder.from(parent)
        } else if (viewType == TVReadMoreRecyclerItem.ITEM_VIEW_TYPE_TEXT) {
            LegalDescriptionViewHolder.from(parent)
        } else if (viewType == TVReadMoreRecyclerItem.ITEM_VIEW_TYPE_HEADER){
            HeaderViewHolder.from(parent)
        } else {
            throw ClassCastException("Unknown viewType $viewType")
        }
    }

    /**
     * Resets the list to exactly three rows, in the order header, title-description, text. It does
     * not notify the adapter, so a call after construction must be followed by a notify call.
     */
    fun updateRecyclerItems() {
        recyclerItems.clear()
        recyclerItems.add(TVReadMoreRecyclerItem.HeaderItem())

        // A missing selected vendor or value gives an empty title instead of failing.
        val vendorName = model.selectedVendor?.value?.name ?: ""

        recyclerItems.add(TVReadMoreRecyclerItem.TitleDescriptionItem(vendorName,
                model.getLegalSubtitleText(legalType)))

        recyclerItems.add(TVReadMoreRecyclerItem.TextItem(model.getLegalDescriptionText(legalType)))
    }
}
