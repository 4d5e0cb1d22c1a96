/*
 * Feeds a TV RecyclerView with one flat list of rows for the vendors screen, built from the view
 * model: fillers, a title, an optional description, section headers, a bulk toggle row and one row
 * per vendor. getItemViewType and onCreateViewHolder map each item class to its view holder, and
 * onBindViewHolder binds the matching item. The vendor and bulk holders report focus through
 * focusListener, which scrolls the list and saves the position in the model. onBindViewHolder
 * reads that saved position to give focus back when shouldGainFocus is set. The update methods
 * refresh single rows, the vendor range or the whole list after state changes.
 */
package io.didomi.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.didomi.sdk.adapters.BulkItem
import io.didomi.sdk.adapters.TVRecyclerItem
import io.didomi.sdk.purpose.TVOnRecyclerItemListener
import io.didomi.sdk.ui.tvviewholders.BottomSpaceFillerViewHolder
import io.didomi.sdk.ui.tvviewholders.SectionViewHolder
import io.didomi.sdk.ui.tvviewholders.TextViewHolderMedium
import io.didomi.sdk.ui.tvviewholders.TitleViewHolder
import io.didomi.sdk.ui.tvviewholders.TopSpaceFillerViewHolder
import io.didomi.sdk.utils.TextHelper
import io.didomi.sdk.vendors.TVVendorsViewModel

class TVVendorsAdapter(
    private val model: TVVendorsViewModel,
    context: Context,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Row order is fixed by rebuildItems, and the position-based lookups in this adapter depend on
     * it.
     */
    private var items = mutableListOf<TVRecyclerItem>()
    private var recyclerView: RecyclerView? = null
    private var vendorListener: TVOnRecyclerItemListener<Vendor>? = null
    /**
     * Only the vendor and bulk holders get this listener, so the top filler at position 0 is never
     * recorded as focused.
     */
    private val focusListener = object : OnFocusRecyclerViewListener {
        override fun onFocus(view: View, position: Int) {
            // Scroll to the focused position after a short delay
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    // The scroll is posted 100 ms later on the main thread instead of running
                    // inside the focus callback.
                    recyclerView?.smoothScrollToPosition(position)
                }, 100L
            )

            // Save the last position focused
            model.focusedPosition = position
        }
    }

    /**
     * While false, binding never requests focus, so rebinding rows does not pull focus into the
     * list.
     */
    var shouldGainFocus = false

    init {
        rebuildItems(model.allRequiredVendors)
        // Ids come from each item's id hash in getItemId, so RecyclerView can match rows across
        // the full refresh in updateVendors.
        setHasStableIds(true)
    }

    /**
     * Example: with a non-blank description and three vendors, the rows are top filler 0, title 1,
     * text 2, section 3, bulk 4, section 5, vendors 6 to 8 and bottom filler 9. Without a
     * description, every row from the section onward moves up by one.
     */
    private fun rebuildItems(vendorsList: List<Vendor>) {
        items.clear()
        items.add(TVRecyclerItem.TopSpaceFillerItem())
        items.add(TVRecyclerItem.TitleItem(model.vendorsTitleLabel))
        TextHelper.getHtmlWithoutLinks(model.text.toString()).let { description ->
            if (description.isNotBlank()) {
                items.add(TVRecyclerItem.TextItem(description))
            }
        }
        items.add(TVRecyclerItem.SectionItem(model.quickActionTitleLabel))
        val bulkVendorItem = BulkItem(
            false,
            model.quickActionTextLabel,
            model.vendorOffLabel
        ).let {
            TVRecyclerItem.BulkItem(it)
        }
        items.add(bulkVendorItem)
        items.add(TVRecyclerItem.SectionItem(model.vendorsSectionTitleLabel))
        items.addAll(vendorsList.map { TVRecyclerItem.VendorItem(it) })
        items.add(TVRecyclerItem.BottomSpaceFillerItem())

        // Zero means no position has been saved yet, because position 0 is the top filler and
        // never takes focus. In the example above the saved position becomes 4, the bulk row.
        if (model.focusedPosition == 0) {
            // First init, set the position to the bulk View holder
            items.indexOf(bulkVendorItem).let {
                if (it >= 0) {
                    model.focusedPosition = it
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong()

    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is TVRecyclerItem.VendorItem -> TVRecyclerItem.ITEM_VIEW_TYPE_VENDOR
            is TVRecyclerItem.BulkItem -> TVRecyclerItem.ITEM_VIEW_TYPE_BULK
            is TVRecyclerItem.TextItem -> TVRecyclerItem.ITEM_VIEW_TYPE_TEXT
            is TVRecyclerItem.TitleItem -> TVRecyclerItem.ITEM_VIEW_TYPE_TITLE
            is TVRecyclerItem.SectionItem -> TVRecyclerItem.ITEM_VIEW_TYPE_SECTION
            is TVRecyclerItem.BottomSpaceFillerItem -> TVRecyclerItem.ITEM_VIEW_TYPE_BOTTOM_SPACE_FILLER
            is TVRecyclerItem.TopSpaceFillerItem -> TVRecyclerItem.ITEM_VIEW_TYPE_TOP_SPACE_FILLER
            else -> 0
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is VendorViewHolder -> {
                val item = items[position] as TVRecyclerItem.VendorItem
                val vendor = item.vendor
                val isVendorEnabled = model.isVendorSwitchChecked(vendor)
                holder.bind(vendor, isVendorEnabled, vendorListener, model)
                // Only the row at the saved position asks for focus, which returns focus to where
                // the user last was after a rebind.
                if (position == model.focusedPosition && shouldGainFocus) {
                    holder.rootView.requestFocus()
                }
            }

            is BulkVendorViewHolder -> {
                val bulkItem = items[position] as TVRecyclerItem.BulkItem
                holder.bind(bulkItem.bulkItem, model, vendorListener)
                if (position == model.focusedPosition && shouldGainFocus) {
                    holder.rootView.requestFocus()
                }
            }

            is TextViewHolderMedium -> {
                val textItem = items[position] as TVRecyclerItem.TextItem
                holder.bind(textItem.text)
            }

            is TitleViewHolder -> {
                val titleItem = items[position] as TVRecyclerItem.TitleItem
                holder.bind(titleItem.title)
            }

            is SectionViewHolder -> {
                val sectionItem = items[position] as TVRecyclerItem.SectionItem
                holder.bind(sectionItem.sectionTitle)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TVRecyclerItem.ITEM_VIEW_TYPE_VENDOR -> VendorViewHolder.from(
                parent,
                focusListener
            )

            TVRecyclerItem.ITEM_VIEW_TYPE_BULK -> BulkVendorViewHolder.from(
                parent,
                focusListener
            )

            TVRecyclerItem.ITEM_VIEW_TYPE_TEXT -> TextViewHolderMedium.from(parent)
            TVRecyclerItem.ITEM_VIEW_TYPE_TITLE -> TitleViewHolder.from(parent)
            TVRecyclerItem.ITEM_VIEW_TYPE_SECTION -> SectionViewHolder.from(parent)
            TVRecyclerItem.ITEM_VIEW_TYPE_BOTTOM_SPACE_FILLER -> BottomSpaceFillerViewHolder.from(
                parent
            )

            TVRecyclerItem.ITEM_VIEW_TYPE_TOP_SPACE_FILLER -> TopSpaceFillerViewHolder.from(parent)
            else -> throw ClassCastException("Unknown viewType $viewType")
        }
    }

    fun setOnVendorListener(listener: TVOnRecyclerItemListener<Vendor>?) {
        vendorListener = listener
    }

    fun updateBulkVendorListItem(isChecked: Boolean) {
        // rebuildItems always adds exactly one bulk item, so first() finds it. The row is
        // refreshed only when its checked state actually changes.
        items.filterIsInstance<TVRecyclerItem.BulkItem>().first().let {
            if (it.bulkItem.isChecked != isChecked) {
                it.bulkItem.isChecked = isChecked
                items.indexOf(it).let { index ->
                    if (index >= 0) {
                        notifyItemChanged(index)
                    }
                }
            }
        }
    }

    /**
     * Vendor rows are contiguous, so one range starting at the first vendor row and spanning the
     * vendor count covers all of them. Example: rows 6 to 8 give start 6 and size 3. This needs at
     * least one vendor row.
     */
    fun updateOnlyVendors() {
        items.filterIsInstance<TVRecyclerItem.VendorItem>().let {
            val size = it.size
            items.filterIsInstance<TVRecyclerItem.VendorItem>().let { vendors ->
                val startPosition = items.indexOf(vendors.first())
                notifyItemRangeChanged(startPosition, size)
            }
        }
    }

    fun updateVendorListItem(vendor: Vendor?) {
        // first throws if no vendor row has a matching id. The vendor is passed as the change
        // payload for the found row.
        items.filterIsInstance<TVRecyclerItem.VendorItem>().first { it.id == vendor?.id }.let {
            items.indexOf(it).let { index ->
                if (index >= 0) {
                    notifyItemChanged(index, vendor)
                }
            }
        }
    }

    /**
     * The list is rebuilt from the model's current vendors and fully rebound. A saved focus
     * position other than 0 is kept as it is.
     */
    fun updateVendors() {
        model.allRequiredVendors.let {
            rebuildItems(it)
            notifyDataSetChanged()
        }
    }
}
