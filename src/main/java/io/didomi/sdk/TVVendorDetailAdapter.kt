/*
 * Builds the ordered rows of a TV vendor detail screen from the vendor selected in
 * TVVendorsViewModel and maps each row to a view holder for a RecyclerView. The constructor fills
 * the rows once from that vendor. When storage disclosures are not yet loaded, the cookie section
 * is finished later by setupCompletedDeviceStorageDisclosuresList, which appends the disclosure
 * rows and refreshes the list. The focusable holders share one focus listener that scrolls to the
 * focused row and stores its position in the view model. Binding then gives focus back to the row
 * at that stored position.
 */
package io.didomi.sdk

import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.didomi.sdk.adapters.CheckboxItem
import io.didomi.sdk.adapters.TVRecyclerItem
import io.didomi.sdk.ui.tvviewholders.BottomSpaceFillerViewHolder
import io.didomi.sdk.ui.tvviewholders.DividerViewHolderMedium
import io.didomi.sdk.ui.tvviewholders.DividerViewHolderSmall
import io.didomi.sdk.ui.tvviewholders.SectionViewHolder
import io.didomi.sdk.ui.tvviewholders.TextViewHolderSmall
import io.didomi.sdk.ui.tvviewholders.TitleDescriptionViewHolder
import io.didomi.sdk.utils.TextHelper
import io.didomi.sdk.vendors.DeviceStorageDisclosuresViewModel
import io.didomi.sdk.vendors.TVOnVendorDetailListener
import io.didomi.sdk.vendors.TVVendorsViewModel
import java.util.Locale

/**
 * Clicks and load notifications go through vendorDetailListener with safe calls, so a null
 * listener means those events are dropped.
 */
internal class TVVendorDetailAdapter(
    private val vendorsModel: TVVendorsViewModel,
    private val disclosuresModel: DeviceStorageDisclosuresViewModel,
    private val vendorDetailListener: TVOnVendorDetailListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The index in this list is the adapter position used by getItemId, getItemViewType and
     * onBindViewHolder, and it is the position kept in detailFocusedPosition.
     */
    private val recyclerItems = mutableListOf<TVRecyclerItem>()
    /**
     * This is set only in onAttachedToRecyclerView; until then it is null and the scroll runnable
     * does nothing.
     */
    private var recyclerView: RecyclerView? = null

    private val focusListener = object : OnFocusRecyclerViewListener {
        override fun onFocus(view: View, position: Int) {
            // The scroll is posted on the main looper to run 100 ms later instead of at once. A
            // new Handler and runnable are made for each focus event, so quick focus moves queue
            // several scrolls.
            val runnable = Runnable {
                recyclerView?.smoothScrollToPosition(position)
            }
            Handler(Looper.getMainLooper()).postDelayed(runnable, 100)

            // Save the focused position in the ViewModel so focus can be restored when items are bound
            vendorsModel.detailFocusedPosition = position
        }
    }

    /**
     * Rows are built here only if selectedVendor already holds a value; otherwise the list starts
     * empty and getItemCount returns 0.
     */
    init {
        vendorsModel.selectedVendor.value?.let {
            populateItems(it)
        }

        // RecyclerView rejects changes to stable ids once observers are registered, so this is set
        // during construction. The ids come from getItemId.
        setHasStableIds(true)
    }

    /**
     * Adds a medium divider and then the cookie disclaimer text as a small text row.
     */
    private fun addCookieDisclaimer(vendor: Vendor) {
        recyclerItems.add(TVRecyclerItem.DividerItemMedium())
        val text = vendorsModel.getCookieDisclaimer(vendor)
        recyclerItems.add(TVRecyclerItem.TextItemSmall(text))
    }

    /**
     * If disclosures are already loaded, their rows are appended now. Otherwise the listener is
     * told that loading started and a load is requested. The list then ends after the cookie
     * disclaimer until setupCompletedDeviceStorageDisclosuresList is called.
     */
    private fun addDeviceStorageDisclosures(vendor: Vendor) {
        if (vendorsModel.hasLoadedVendorDeviceStorageDisclosures()) {
            addDeviceStorageDisclosuresList(vendor)
        } else {
            vendorDetailListener?.onDeviceStorageDisclosuresLoad()
            vendorsModel.loadVendorDeviceStorageDisclosures(vendor)
        }
    }

    /**
     * If the vendor should not show the list, only a bottom filler row is added and no change is
     * notified. If disclosuresList is null after setupData, nothing is appended, not even the
     * filler.
     */
    private fun addDeviceStorageDisclosuresList(vendor: Vendor) {
        if (!vendorsModel.shouldDisplayDeviceStorageDisclosuresList(vendor)) {
            recyclerItems.add(TVRecyclerItem.BottomSpaceFillerItem())
            return
        }

        disclosuresModel.setupData(vendor.name, vendor.deviceStorageDisclosures)
        disclosuresModel.disclosuresList?.let { disclosures ->
            val sectionTitle = vendorsModel.cookieSectionTitle.uppercase(Locale.getDefault())
            recyclerItems.add(TVRecyclerItem.SectionItem(sectionTitle))

            val disclosureItems = disclosures.map {
                TVRecyclerItem.DisclosureArrowItem(it)
            }
            recyclerItems.addAll(disclosureItems)
            recyclerItems.add(TVRecyclerItem.BottomSpaceFillerItem())

            // This method can run after the list is already shown, when the load finishes, so the
            // whole data set is refreshed.
            notifyDataSetChanged()
        }
    }

    /**
     * Clears and rebuilds the rows in a fixed order: title and description, optional privacy
     * policy and IAB rows, a small divider, the settings section, optional consent and legitimate
     * interest rows, optional additional and essential processing rows, then an optional cookie
     * section. Stored focus positions depend on this order.
     */
    private fun populateItems(vendor: Vendor) {

        recyclerItems.clear()

        // The disclaimer HTML is first reduced to plain text with Html.fromHtml. That text is then
        // passed through TextHelper.getHtmlWithoutLinks and shown as the description.
        val privacyPolicyDisclaimer = Html
            .fromHtml(vendorsModel.getPrivacyPolicyDisclaimer(vendor))
            .toString()

        val descriptionHtml = TextHelper.getHtmlWithoutLinks(privacyPolicyDisclaimer)

        recyclerItems.add(
            TVRecyclerItem.TitleDescriptionItem(
                vendor.name,
                descriptionHtml
            )
        )

        // The row is added only when the URL is neither null nor blank. For example, "   " adds no
        // privacy row.
        if (!vendor.privacyPolicyUrl.isNullOrBlank()) {
            recyclerItems.add(
                TVRecyclerItem.TitleArrowItem(
                    vendorsModel.getVendorPrivacyPolicyLabel(vendor)
                ) {
                    vendorDetailListener?.onPrivacyClicked()
                }
            )
        }

        if (vendor.isIABVendor) {
            recyclerItems.add(
                TVRecyclerItem.TitleArrowItem(
                    vendorsModel.vendorIabTitleLabel
                ) {
                    vendorDetailListener?.onIabClicked()
                }
            )
        }

        recyclerItems.add(TVRecyclerItem.DividerItemSmall())
        recyclerItems.add(TVRecyclerItem.SectionItem(vendorsModel.settingsTitleLabel))

        // The false flag and labels are not read at bind time. VendorConsentViewHolder and
        // VendorCheckboxViewHolder bind from vendorsModel and the listener instead.
        if (vendorsModel.shouldHandleConsentState(vendor)) {
            recyclerItems.add(
                TVRecyclerItem.SwitchItem(
                    CheckboxItem(
                        false, vendorsModel.consentDataProcessingTitle,
                        vendorsModel.vendorConsentOffLabel
                    )
                )
            )
        }

        if (vendorsModel.shouldHandleLegitimateInterestState(vendor)) {
            recyclerItems.add(
                TVRecyclerItem.CheckboxItem(
                    CheckboxItem(
                        false, vendorsModel.legitimateInterestDataProcessingTitle,
                        vendorsModel.vendorLegIntOffLabel
                    )
                )
            )
        }

        if (vendorsModel.shouldShowAdditionalDataProcessing(vendor)) {
            recyclerItems.add(
                TVRecyclerItem.TitleArrowItem(
                    vendorsModel.additionalDataProcessingTitle
                ) {
                    vendorDetailListener?.onAdditionalDataProcessingClicked()
                }
            )
        }

        if (vendorsModel.shouldShowEssentialPurposes(vendor)) {
            recyclerItems.add(
                TVRecyclerItem.TitleArrowItem(
                    vendorsModel.essentialPurposesTitle
                ) {
                    vendorDetailListener?.onRequiredDataProcessingClicked()
                }
            )
        }

        // The cookie section comes last, so disclosure rows that arrive after an asynchronous load
        // are appended at the end of the list.
        if (vendorsModel.shouldDisplayCookieSection(vendor)) {
            addCookieDisclaimer(vendor)
            addDeviceStorageDisclosures(vendor)
        }
    }

    override fun getItemCount() = recyclerItems.size

    /**
     * Converts the Int hashCode of the item's id to a Long.
     */
    override fun getItemId(position: Int): Long {
        return recyclerItems[position].id.hashCode().toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // Any TVRecyclerItem subtype not listed here maps to 0.
        return when (recyclerItems[position]) {
            is TVRecyclerItem.TitleDescriptionItem -> TVRecyclerItem.ITEM_VIEW_TYPE_TITLE_DESCRIPTION
            is TVRecyclerItem.TitleArrowItem -> TVRecyclerItem.ITEM_VIEW_TYPE_TITLE_ARROW
            is TVRecyclerItem.SectionItem -> TVRecyclerItem.ITEM_VIEW_TYPE_SECTION
            is TVRecyclerItem.SwitchItem -> TVRecyclerItem.ITEM_VIEW_TYPE_SWITCH
            is TVRecyclerItem.CheckboxItem -> TVRecyclerItem.ITEM_VIEW_TYPE_CHECKBOX
            is TVRecyclerItem.DividerItemSmall -> TVRecyclerItem.ITEM_VIEW_TYPE_DIVIDER_SMALL
            is TVRecyclerItem.DividerItemMedium -> TVRecyclerItem.ITEM_VIEW_TYPE_DIVIDER_MEDIUM
            is TVRecyclerItem.TextItemSmall -> TVRecyclerItem.ITEM_VIEW_TYPE_TEXT_SMALL
            is TVRecyclerItem.DisclosureArrowItem -> TVRecyclerItem.ITEM_VIEW_TYPE_DATA_STORAGE_DISCLOSURE
            is TVRecyclerItem.BottomSpaceFillerItem -> TVRecyclerItem.ITEM_VIEW_TYPE_BOTTOM_SPACE_FILLER
            else -> 0
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    /**
     * The holder's class picks the branch, and the item at that position is cast to the matching
     * subtype. This works only while onCreateViewHolder pairs view types with holders the same way
     * getItemViewType does. Holders with no branch, such as the medium divider and the bottom
     * filler, are left as created.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is TitleDescriptionViewHolder -> {
                val item = recyclerItems[position] as TVRecyclerItem.TitleDescriptionItem
                holder.bind(title = item.title, description = item.description)
            }

            is VendorTitleArrowViewHolder -> {
                val item = recyclerItems[position] as TVRecyclerItem.TitleArrowItem
                holder.bind(title = item.title, callback = item.callback)

                // Restores focus on rebind. For example, if position 3 was last focused and
                // notifyDataSetChanged rebinds the list, row 3 requests focus again.
                if (position == vendorsModel.detailFocusedPosition) {
                    holder.rootView.requestFocus()
                }
            }

            is SectionViewHolder -> {
                val item = recyclerItems[position] as TVRecyclerItem.SectionItem
                holder.bind(item.sectionTitle)
            }

            is VendorConsentViewHolder -> {
                holder.bind(vendorsModel, vendorDetailListener)

                if (position == vendorsModel.detailFocusedPosition) {
                    holder.rootView.requestFocus()
                }
            }

            is VendorCheckboxViewHolder -> {
                holder.bind(vendorsModel, vendorDetailListener)

                if (position == vendorsModel.detailFocusedPosition) {
                    holder.rootView.requestFocus()
                }
            }

            is TextViewHolderSmall -> {
                val item = recyclerItems[position] as TVRecyclerItem.TextItemSmall
                holder.bind(item.text)
            }

            is DataStorageDisclosureViewHolder -> {
                val item = recyclerItems[position] as TVRecyclerItem.DisclosureArrowItem
                // A disclosure without an identifier is not bound and does not take focus.
                item.disclosure.identifier?.let {
                    holder.bind(
                        id = it,
                        disclosure = item.disclosure,
                        vendorDetailListener = vendorDetailListener,
                        deviceStorageDisclosuresViewModel = disclosuresModel
                    )

                    if (position == vendorsModel.detailFocusedPosition) {
                        holder.rootView.requestFocus()
                    }
                }
            }

            is DividerViewHolderSmall -> {
                // Nothing to bind
            }
        }
    }

    /**
     * The title arrow, consent, checkbox and disclosure holders all receive the shared
     * focusListener. A view type with no branch throws ClassCastException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TVRecyclerItem.ITEM_VIEW_TYPE_TITLE_DESCRIPTION ->
                TitleDescriptionViewHolder.from(parent)

            TVRecyclerItem.ITEM_VIEW_TYPE_TITLE_ARROW ->
                VendorTitleArrowViewHolder.from(parent, focusListener)

            TVRecyclerItem.ITEM_VIEW_TYPE_SECTION ->
                SectionViewHolder.from(parent)

            TVRecyclerItem.ITEM_VIEW_TYPE_SWITCH ->
                VendorConsentViewHolder.from(parent, focusListener)

            TVRecyclerItem.ITEM_VIEW_TYPE_CHECKBOX ->
                VendorCheckboxViewHolder.from(parent, focusListener)

            TVRecyclerItem.ITEM_VIEW_TYPE_DIVIDER_SMALL ->
                DividerViewHolderSmall.from(parent)

            TVRecyclerItem.ITEM_VIEW_TYPE_DIVIDER_MEDIUM ->
                DividerViewHolderMedium.from(parent)

            TVRecyclerItem.ITEM_VIEW_TYPE_TEXT_SMALL ->
                TextViewHolderSmall.from(parent)

            TVRecyclerItem.ITEM_VIEW_TYPE_DATA_STORAGE_DISCLOSURE ->
                DataStorageDisclosureViewHolder.from(parent, focusListener)

            TVRecyclerItem.ITEM_VIEW_TYPE_BOTTOM_SPACE_FILLER ->
                BottomSpaceFillerViewHolder.from(parent)

            else -> throw ClassCastException("Unknown viewType $viewType")
        }
    }

    /**
     * Rereads the current selected vendor and appends its disclosure rows after the existing rows
     * without clearing them. If no vendor is selected, nothing changes.
     */
    internal fun setupCompletedDeviceStorageDisclosuresList() {
        vendorsModel.selectedVendor.value?.let {
            addDeviceStorageDisclosuresList(it)
        }
    }
}
