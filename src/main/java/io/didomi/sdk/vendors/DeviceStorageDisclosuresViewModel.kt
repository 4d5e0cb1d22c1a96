/*
 * Holds the vendor name and disclosure list a device storage screen shows. Both stay at their
 * empty defaults until setupData runs, which the screen must call before reading them.
 */
package io.didomi.sdk.vendors

import androidx.lifecycle.ViewModel
import io.didomi.sdk.LanguagesHelper
import io.didomi.sdk.VendorRepository
import io.didomi.sdk.config.ConfigurationRepository
import io.didomi.sdk.models.DeviceStorageDisclosures

/**
 * The device storage a vendor discloses.
 */
open class DeviceStorageDisclosuresViewModel(
    protected val configurationRepository: ConfigurationRepository,
    protected val vendorRepository: VendorRepository,
    protected val languagesHelper: LanguagesHelper
) : ViewModel() {

    var vendorName: String = ""
        private set
    var disclosuresList: List<DeviceStorageDisclosures.DeviceStorageDisclosure>? = null
        private set

    fun setupData(vendorName: String, disclosures: DeviceStorageDisclosures?) {
        this.vendorName = vendorName
        // A null disclosures object leaves the list null, the same as before setup.
        disclosuresList = disclosures?.disclosures
    }
}
