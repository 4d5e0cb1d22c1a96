/*
 * Builds the ordered rows of a TV purposes screen: top filler, title, an optional message, a
 * quick-action section with one bulk toggle, the purposes, an optional additional data processing
 * block, and a bottom filler. Each row is bound to a view holder picked by its view type.
 * populateItems fills the list from the view model, once at construction and again in
 * updatePurposes. onBindViewHolder casts the item at a position back to the class its holder
 * expects. Focus is shared with the view model through focusedPosition: focusable holders report
 * focus through focusListener, and binding requests focus again on the stored position while
 * shouldGainFocus is true.
 */
package io.didomi.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.didomi.sdk.adapters.BulkItem
import io.didomi.sdk.adapters.TVRecyclerItem
import io.didomi.sdk.models.DataProcessing
import io.didomi.sdk.purpose.TVOnRecyclerItemListener
import io.didomi.sdk.purpose.TVPurposesViewModel
import io.didomi.sdk.ui.tvviewholders.BottomSpaceFillerViewHolder
import io.didomi.sdk.ui.tvviewholders.DividerViewHolderMedium
import io.didomi.sdk.ui.tvviewholders.SectionViewHolder
import io.didomi.sdk.ui.tvviewholders.TextViewHolderMedium
import io.didomi.sdk.ui.tvviewholders.TextViewHolderSmall
import io.didomi.sdk.ui.tvviewholders.TitleViewHolder
import io.didomi.sdk.ui.tvviewholders.TopSpaceFillerViewHolder
import io.didomi.sdk.utils.TextHelper

internal class TVPurposesAdapter(private val model: TVPurposesViewModel, private val context: Context) :

    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Row order here is the adapter position, so focusedPosition and every notify call index
     * straight into this list.
     */
    private var items: MutableList<TVRecyclerItem> = mutableListOf()
    private var purposeToggleListener: TVOnRecyclerItemListener<Purpose>? = null
    private var dataProcessingToggleListener: TVOnRecyclerItemListener<DataProcessing>? = null
    /**
     * Binding only requests focus on the row at focusedPosition while this is true, so rebinding
     * never takes focus unless a caller sets it.
     */
    var shouldGainFocus = false
    /**
     * Stays null until onAttachedToRecyclerView runs, and the safe call then skips scrolling.
     */
    private var recyclerView: RecyclerView? = null

    private val focusListener = object : OnFocusRecyclerViewListener {
        override fun onFocus(view: View, position: Int) {
            // The scroll is posted to the main looper 100 ms later, while the position is stored
            // in the model right away, so the model never waits on the scroll.
            Handler(Looper.getMainLooper()).postDelayed({
                // scroll to the focused position
                recyclerView?.smoothScrollToPosition(position)
            }, 100)

            model.focusedPosition = position
        }
    }

    init {
        // building our list data structure
        val purposeList = model.preparePurposesForPresentation(context)
        populateItems(purposeList)
        // Ids come from getItemId, which hashes each item's id.
        setHasStableIds(true)
    }

    private fun populateItems(purposeList: List<Purpose>) {
        items.clear()
        items.add(TVRecyclerItem.TopSpaceFillerItem())
        items.add(TVRecyclerItem.TitleItem(model.dataUsageInfoLabel))
        // The message is HTML: it is turned into plain text and then passed through
        // TextHelper.getHtmlWithoutLinks, and a blank result adds no text row, so the section
        // follows the title directly.
        val purposesMessage = TextHelper.getHtmlWithoutLinks(Html.fromHtml(model.purposesMessageText).toString())
        if (purposesMessage.isNotBlank()) {
            items.add(TVRecyclerItem.TextItem(purposesMessage))
        }
        items.add(TVRecyclerItem.SectionItem(model.quickActionTitleLabel))
        // The bulk toggle always starts unchecked; updateBulkPurposeListItem changes its state
        // later.
        val bulkItemPurpose = TVRecyclerItem.BulkItem(BulkItem(false, model.quickActionTextLabel, model.purposeOffLabel))
        items.add(bulkItemPurpose)
        items.add(TVRecyclerItem.SectionItem(model.purposesSectionTitleLabel))
        items.addAll(purposeList.map { TVRecyclerItem.PurposeItem(it) })
        if (model.shouldShowAdditionalDataProcessing()) {
            items.add(TVRecyclerItem.DividerItemMedium())
            items.add(TVRecyclerItem.TextItemSmall(model.additionalDataProcessingSubtitleLabel))
            items.add(TVRecyclerItem.SectionItem(model.additionalDataProcessingSectionLabel))
            val translations = model.additionalDataProcessingTranslations
            // Entries with no translation are dropped by returning null from mapNotNull, so this
            // block can hold fewer rows than the list has.
            val additionalDataProcessing = model.additionalDataProcessingList.mapNotNull {
                TVRecyclerItem.AdditionalArrowItem(translations[it] ?: return@mapNotNull null, it)
            }
            items.addAll(additionalDataProcessing)
        }
        items.add(TVRecyclerItem.BottomSpaceFillerItem())

        // by default put the focus on the bulk item
        if (model.focusedPosition == 0) {
            val index = items.indexOf(bulkItemPurpose)
            if (index >= 0) {
                model.focusedPosition = index
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        // The Long id is the hash code of the item's id, widened.
        return items[position].id.hashCode().toLong()
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when (item) {
            is TVRecyclerItem.BulkItem -> TVRecyclerItem.ITEM_VIEW_TYPE_BULK
            is TVRecyclerItem.BottomSpaceFillerItem -> TVRecyclerItem.ITEM_VIEW_TYPE_BOTTOM_SPACE_FILLER
            is TVRecyclerItem.TopSpaceFillerItem -> TVRecyclerItem.ITEM_VIEW_TYPE_TOP_SPACE_FILLER
            is TVRecyclerItem.TitleItem -> TVRecyclerItem.ITEM_VIEW_TYPE_TITLE
            is TVRecyclerItem.TextItem -> TVRecyclerItem.ITEM_VIEW_TYPE_TEXT
            is TVRecyclerItem.TextItemSmall -> TVRecyclerItem.ITEM_VIEW_TYPE_TEXT_SMALL
            is TVRecyclerItem.SectionItem -> TVRecyclerItem.ITEM_VIEW_TYPE_SECTION
            is TVRecyclerItem.PurposeItem -> TVRecyclerItem.ITEM_VIEW_TYPE_PURPOSE
            is TVRecyclerItem.DividerItemMedium -> TVRecyclerItem.ITEM_VIEW_TYPE_DIVIDER_MEDIUM
            is TVRecyclerItem.AdditionalArrowItem -> TVRecyclerItem.ITEM_VIEW_TYPE_ADDITIONAL_DATA_PROCESSING
            else -> 0
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder class decides the cast. The item at this position must be the class that
        // getItemViewType mapped to this holder, or the cast throws ClassCastException.
        when (holder) {
            is PurposeBulkViewHolder -> {
                val purposeBulk = (items[position] as TVRecyclerItem.BulkItem).bulkItem
                holder.bind(purposeBulk, model, purposeToggleListener)
                if (position == model.focusedPosition && shouldGainFocus) {
                    holder.rootView.requestFocus()
                }
            }
            is TextViewHolderMedium -> {
                val text = (items[position] as TVRecyclerItem.TextItem).text
                holder.bind(text)
            }
            is TitleViewHolder -> {
                val title = (items[position] as TVRecyclerItem.TitleItem).title
                holder.bind(title)
            }
            is TextViewHolderSmall -> {
                val text = (items[position] as TVRecyclerItem.TextItemSmall).text
                holder.bind(text)
            }
            is SectionViewHolder -> {
                val section = (items[position] as TVRecyclerItem.SectionItem).sectionTitle
                holder.bind(section)
            }
            is PurposeViewHolder -> {
                val purpose = (items[position] as TVRecyclerItem.PurposeItem).purpose
                // The switch state is read from the model at each bind, so a change notification
                // is enough to refresh it.
                val checkedStatus = model.isPurposeSwitchChecked(purpose)
                holder.bind(purpose, checkedStatus, purposeToggleListener, model)
                if (position == model.focusedPosition && shouldGainFocus) {
                    holder.rootView.requestFocus()
                }
            }
            is AdditionalDataProcessingViewHolder -> {
                val item = (items[position] as TVRecyclerItem.AdditionalArrowItem)
                holder.bind(item.title, model, item.dataProcessing, dataProcessingToggleListener)
                if (position == model.focusedPosition && shouldGainFocus) {
                    holder.rootView.requestFocus()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TVRecyclerItem.ITEM_VIEW_TYPE_BULK -> PurposeBulkViewHolder.from(parent, focusListener)
            TVRecyclerItem.ITEM_VIEW_TYPE_TITLE -> TitleViewHolder.from(parent)
            TVRecyclerItem.ITEM_VIEW_TYPE_TEXT -> TextViewHolderMedium.from(parent)
            TVRecyclerItem.ITEM_VIEW_TYPE_TEXT_SMALL -> TextViewHolderSmall.from(parent)
            TVRecyclerItem.ITEM_VIEW_TYPE_SECTION -> SectionViewHolder.from(parent)
            TVRecyclerItem.ITEM_VIEW_TYPE_PURPOSE -> PurposeViewHolder.from(parent, focusListener)
            TVRecyclerItem.ITEM_VIEW_TYPE_DIVIDER_MEDIUM -> DividerViewHolderMedium.from(parent)
            TVRecyclerItem.ITEM_VIEW_TYPE_ADDITIONAL_DATA_PROCESSING -> AdditionalDataProcessingViewHolder.from(parent, focusListener)
            TVRecyclerItem.ITEM_VIEW_TYPE_BOTTOM_SPACE_FILLER -> BottomSpaceFillerViewHolder.from(parent)
            TVRecyclerItem.ITEM_VIEW_TYPE_TOP_SPACE_FILLER -> TopSpaceFillerViewHolder.from(parent)
            else -> {
                // A view type not listed above fails at once instead of producing an empty holder.
                throw ClassCastException("Unknown viewType $viewType")
            }
        }
    }

    fun setOnDataProcessingToggleListener(listener: TVOnRecyclerItemListener<DataProcessing>?) {
        dataProcessingToggleListener = listener
    }

    fun setOnPurposeToggleListener(listener: TVOnRecyclerItemListener<Purpose>?) {
        purposeToggleListener = listener
    }

    fun updateBulkPurposeListItem(checkedStatus: Boolean) {
        val bulkList = items.filterIsInstance<TVRecyclerItem.BulkItem>()
        // first() throws if there is no bulk row. populateItems always adds one, so it is present
        // after construction.
        val purposeBulk = bulkList.first()

        // The row is only marked changed when its state really differs, which avoids needless
        // rebinds.
        if (purposeBulk.bulkItem.isChecked != checkedStatus) {
            purposeBulk.bulkItem.isChecked = checkedStatus
            val index = items.indexOf(purposeBulk)
            if (index >= 0) {
                notifyItemChanged(index)
            }
        }
    }

    fun updateOnlyPurposes() {
        // This relies on the purpose rows being contiguous, as populateItems adds them with one
        // addAll. For example, with the section at 5 and three purposes, positions 6 to 8 are
        // refreshed. first() throws if there are no purposes.
        val purposeListSize = items.filterIsInstance<TVRecyclerItem.PurposeItem>().size
        val list = items.filterIsInstance<TVRecyclerItem.PurposeItem>()
        notifyItemRangeChanged(items.indexOf(list.first()), purposeListSize)
    }

    fun updatePurposeListItem(purpose: Purpose?) {
        val purposeList = items.filterIsInstance<TVRecyclerItem.PurposeItem>()
        // Matches by id and throws if no purpose row has that id. The purpose is passed as the
        // change payload.
        val item = purposeList.first { it.id == purpose?.id }
        val index = items.indexOf(item)
        if (index >= 0) {
            notifyItemChanged(index, purpose)
        }
    }

    fun updatePurposes() {
        // Required purposes come from the Didomi singleton's vendor repository. The list is
        // rebuilt and fully notified because the number of rows may change.
        val requiredPurposesIds = Didomi.getInstance().vendorRepository.requiredPurposes
        val newPurposeList = model.preparePurposesForPresentation(context, requiredPurposesIds)
        populateItems(newPurposeList)
        notifyDataSetChanged()
    }
}
