package io.didomi.sdk.purpose

/**
 * Actions on the rows of a TV list.
 */
interface TVOnRecyclerItemListener<T> {
    fun onItemClicked(item: T?)

    fun onBulkToggled(enabled: Boolean)

    fun onItemToggled(item: T?, enabled: Boolean)

    fun onItemLeftClicked()
}
