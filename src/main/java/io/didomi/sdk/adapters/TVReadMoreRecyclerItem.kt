/*
 * Rows of a TV read-more list: each carries an id made of a fixed prefix plus its text, and the
 * companion numbers the three view types 1 to 3.
 */
package io.didomi.sdk.adapters

/**
 * The rows of a TV "read more" list.
 */
sealed class TVReadMoreRecyclerItem(val id: String) {

    class HeaderItem : TVReadMoreRecyclerItem("header")
    class TitleDescriptionItem(val title: String, val description: String) : TVReadMoreRecyclerItem("title_description_$title")
    class TextItem(val text: String) : TVReadMoreRecyclerItem("text_$text")

    companion object {
        const val ITEM_VIEW_TYPE_HEADER = 1
        const val ITEM_VIEW_TYPE_TITLE_DESCRIPTION = 2
        const val ITEM_VIEW_TYPE_TEXT = 3
    }
}
