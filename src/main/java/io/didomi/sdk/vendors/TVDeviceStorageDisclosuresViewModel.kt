/*
 * Pages through the parent's disclosure list with selectedIndex, which the select methods keep
 * within the list's bounds.
 */
package io.didomi.sdk.vendors

import io.didomi.sdk.LanguagesHelper
import io.didomi.sdk.VendorRepository
import io.didomi.sdk.config.ConfigurationRepository
import io.didomi.sdk.models.DeviceStorageDisclosures

/**
 * The disclosures of a vendor paged one at a time in the TV slider.
 */
class TVDeviceStorageDisclosuresViewModel(
    configurationRepository: ConfigurationRepository,
    vendorRepository: VendorRepository,
    languagesHelper: LanguagesHelper
) : DeviceStorageDisclosuresViewModel(configurationRepository, vendorRepository, languagesHelper) {

    var selectedIndex = 0

    val selectedDisclosure: DeviceStorageDisclosures.DeviceStorageDisclosure?
        get() = disclosuresList?.getOrNull(selectedIndex)

    val subtitleText: String
        get() = "${selectedIndex + 1} / ${disclosuresList?.size ?: 0}"

    fun selectPreviousDisclosure() {
        if (selectedIndex > 0) selectedIndex--
    }

    fun selectNextDisclosure() {
        // With a null or empty list the bound is -1, so the index never moves; with three
        // disclosures it stops at 2.
        if (selectedIndex < (disclosuresList?.size ?: 0) - 1) selectedIndex++
    }

    fun getDisclosureDescription(disclosure: DeviceStorageDisclosures.DeviceStorageDisclosure): String =
        disclosure.identifier ?: ""
}
