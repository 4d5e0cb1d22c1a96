package io.didomi.sdk.purpose

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.didomi.sdk.adapters.TVReadMoreRecyclerItem
import io.didomi.sdk.ui.tvviewholders.HeaderViewHolder
import io.didomi.sdk.ui.tvviewholders.LegalDescriptionViewHolder
import io.didomi.sdk.ui.tvviewholders.TitleDescriptionViewHolder

internal class TVPurposesAdditionalInfoAdapter(private val model: TVPurposesViewModel) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val recyclerItems: MutableList<TVReadMoreRecyclerItem> = mutableListOf()

    /**
     * Items are built before any view asks for a count or view type, so the adapter is never empty
     * at first bind.
     */
    init {
        updateRecyclerItems()
        // Stable ids must be set before the adapter is attached, because RecyclerView rejects the
        // change once an observer is registered. Calling it in the constructor meets that rule.
        setHasStableIds(true)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
    }

    /**
     * Creates a new [RecyclerView.ViewHolder] for the given viewType
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TVReadMoreRecyclerItem.ITEM_VIEW_TYPE_TITLE_DESCRIPTION -> TitleDescriptionViewHolder.from(parent)
            TVReadMoreRecyclerItem.ITEM_VIEW_TYPE_TEXT -> LegalDescriptionViewHolder.from(parent)
            TVReadMoreRecyclerItem.ITEM_VIEW_TYPE_HEADER -> HeaderViewHolder.from(parent)
            else -> throw ClassCastException("Unknown viewType $viewType")
        }
    }

    /**
     * Binds data from a dataItem to viewHolder at the given position
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header holders fall through with nothing bound. Only the text and title-description
        // holders take data.
        when (holder) {
            is LegalDescriptionViewHolder -> {
                //Bind text Item
                val item = recyclerItems[position] as TVReadMoreRecyclerItem.TextItem
                holder.bind(item.text)
            }
            is TitleDescriptionViewHolder -> {
                //Bind title_description Item
                val item = recyclerItems[position] as TVReadMoreRecyclerItem.TitleDescriptionItem
                holder.bind(item.title, item.description)
            }
        }
    }

    /**
     * Returns the size of `recyclerItems`
     */
    override fun getItemCount(): Int {
        return recyclerItems.size
    }

    /**
     * Returns the value of viewType based on dataItem passed
     *
     * @param position index of Item in the `recyclerItems`.
     */
    override fun getItemViewType(position: Int): Int {
        // This when has no else branch. A new item subtype will not compile until it gets a view
        // type here.
        return when (recyclerItems[position]) {
            is TVReadMoreRecyclerItem.TitleDescriptionItem -> TVReadMoreRecyclerItem.ITEM_VIEW_TYPE_TITLE_DESCRIPTION
            is TVReadMoreRecyclerItem.TextItem -> TVReadMoreRecyclerItem.ITEM_VIEW_TYPE_TEXT
            is TVReadMoreRecyclerItem.HeaderItem -> TVReadMoreRecyclerItem.ITEM_VIEW_TYPE_HEADER
        }
    }

    /**
     * Returns id of dataItem based on the hash code of its id.
     *
     * @param position index of Item in the `recyclerItems`.
     */
    override fun getItemId(position: Int): Long {
        // The stable id is the hash of the item's id. A rebuilt item with the same id keeps the
        // same stable id across updates.
        return recyclerItems[position].id.hashCode().toLong()
    }

    /**
     * Always yields exactly three items in this order: header, title/description, then legal text.
     * It does not notify observers, so a caller changing the items after attachment must notify
     * itself.
     */
    fun updateRecyclerItems() {
        //Clear
        recyclerItems.clear()

        //Add Header Item
        recyclerItems.add(TVReadMoreRecyclerItem.HeaderItem())

        //Add the title and description item
        recyclerItems.add(TVReadMoreRecyclerItem.TitleDescriptionItem(
            model.getPurposeName(model.selectedPurpose?.value),
            model.purposeLegalDescriptionLabel))

        //Add the legal description item
        recyclerItems.add(TVReadMoreRecyclerItem.TextItem(model.purposeDescriptionLegal))
    }
}
