/*
 * Defines every row kind of the TV lists as a subclass carrying the data its holder shows. Each id
 * joins a fixed prefix with the row's text or key, so a row rebuilt with the same content gets the
 * same id, and the companion holds one view-type number per kind.
 */
package io.didomi.sdk.adapters

import io.didomi.sdk.Purpose
import io.didomi.sdk.Vendor
import io.didomi.sdk.models.DataProcessing
import io.didomi.sdk.models.DeviceStorageDisclosures

/**
 * The rows of the TV lists (purposes, vendors, vendor detail), each with the view type of its
 * holder and an id that keeps it matched to its row across reloads.
 */
sealed class TVRecyclerItem(val id: String?) {

    /**
     * Filler and divider ids are constant, independent of any content.
     */
    class TopSpaceFillerItem : TVRecyclerItem("top_space")
    class BottomSpaceFillerItem : TVRecyclerItem("bottom_space")
    class DividerItemMedium : TVRecyclerItem("divider_medium")
    class DividerItemSmall : TVRecyclerItem("divider_small")
    /**
     * The prefix keeps rows of different kinds apart: the text "Ads" gives "title_Ads" here and
     * "text_Ads" as a TextItem.
     */
    class TitleItem(val title: String) : TVRecyclerItem("title_$title")
    class TextItem(val text: String) : TVRecyclerItem("text_$text")
    class TextItemSmall(val text: String) : TVRecyclerItem("text_small_$text")
    class SectionItem(val sectionTitle: String) : TVRecyclerItem("section_$sectionTitle")
    /**
     * The id is always "bulk", whatever the state or title, so toggling the bulk row keeps its id.
     */
    class BulkItem(val bulkItem: io.didomi.sdk.adapters.BulkItem) : TVRecyclerItem("bulk")
    class SwitchItem(val switchItem: io.didomi.sdk.adapters.CheckboxItem) : TVRecyclerItem("switch_${switchItem.title}")
    class CheckboxItem(val checkboxItem: io.didomi.sdk.adapters.CheckboxItem) : TVRecyclerItem("checkbox_${checkboxItem.title}")
    /**
     * Purpose and vendor rows use the model's own id with no prefix.
     */
    class PurposeItem(val purpose: Purpose) : TVRecyclerItem(purpose.id)
    class VendorItem(val vendor: Vendor) : TVRecyclerItem(vendor.id)
    class AdditionalArrowItem(val title: String, val dataProcessing: DataProcessing) : TVRecyclerItem("additional_$title")
    class TitleDescriptionItem(val title: String, val description: String) : TVRecyclerItem("title_description_$title")
    class TitleArrowItem(val title: String, val callback: () -> Unit) : TVRecyclerItem("title_arrow_$title")
    class DisclosureArrowItem(val disclosure: DeviceStorageDisclosures.DeviceStorageDisclosure) : TVRecyclerItem("disclosure_${disclosure.identifier}")

    /**
     * Seventeen distinct numbers from 1 to 17, as many as the row classes above.
     */
    companion object {
        const val ITEM_VIEW_TYPE_BULK = 1
        const val ITEM_VIEW_TYPE_BOTTOM_SPACE_FILLER = 2
        const val ITEM_VIEW_TYPE_TOP_SPACE_FILLER = 3
        const val ITEM_VIEW_TYPE_TITLE = 4
        const val ITEM_VIEW_TYPE_TEXT = 5
        const val ITEM_VIEW_TYPE_TEXT_SMALL = 6
        const val ITEM_VIEW_TYPE_SECTION = 7
        const val ITEM_VIEW_TYPE_PURPOSE = 8
        const val ITEM_VIEW_TYPE_VENDOR = 9
        const val ITEM_VIEW_TYPE_DIVIDER_MEDIUM = 10
        const val ITEM_VIEW_TYPE_DIVIDER_SMALL = 11
        const val ITEM_VIEW_TYPE_ADDITIONAL_DATA_PROCESSING = 12
        const val ITEM_VIEW_TYPE_TITLE_DESCRIPTION = 13
        const val ITEM_VIEW_TYPE_TITLE_ARROW = 14
        const val ITEM_VIEW_TYPE_SWITCH = 15
        const val ITEM_VIEW_TYPE_CHECKBOX = 16
        const val ITEM_VIEW_TYPE_DATA_STORAGE_DISCLOSURE = 17
    }
}
