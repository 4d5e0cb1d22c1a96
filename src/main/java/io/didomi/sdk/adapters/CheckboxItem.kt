package io.didomi.sdk.adapters

/**
 * A switch or checkbox row of a TV list: its state, title and status text.
 */
data class CheckboxItem(val isChecked: Boolean, val title: String, val status: String)
