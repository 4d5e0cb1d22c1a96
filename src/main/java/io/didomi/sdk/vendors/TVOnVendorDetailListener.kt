package io.didomi.sdk.vendors

/**
 * Actions on the rows of the TV vendor detail, each opening a sub-screen.
 */
interface TVOnVendorDetailListener {
    fun onDeviceStorageDisclosuresLoad()

    fun onDeviceStorageDisclosuresClicked()

    fun onConsentClicked()

    fun onLegIntClicked()

    fun onAdditionalDataProcessingClicked()

    fun onIabClicked()

    fun onRequiredDataProcessingClicked()

    fun onPrivacyClicked()
}
