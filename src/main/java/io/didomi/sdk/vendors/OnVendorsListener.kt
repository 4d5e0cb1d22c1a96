package io.didomi.sdk.vendors

/**
 * The host of the TV vendors list.
 */
interface OnVendorsListener {
    fun onVendorLeftClicked()

    fun onVendorsDismissed()
}
