package io.didomi.sdk.adapters

/**
 * The "all at once" row of a TV list: its state, title and status text.
 */
data class BulkItem(var isChecked: Boolean, val title: String, val status: String)
