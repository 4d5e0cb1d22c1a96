/*
 * Keeps four mutable vendor sets, enabled and disabled for consent and for legitimate interest, in
 * one process-wide instance shared by every caller of getInstance.
 */
package io.didomi.sdk.vendors

import io.didomi.sdk.Vendor

/**
 * The vendor choices being edited in the preferences screens, shared by their view models.
 */
class VendorsInfoProvider {
    var enabledVendors: MutableSet<Vendor> = mutableSetOf()
    var disabledVendors: MutableSet<Vendor> = mutableSetOf()
    var enabledLegIntVendors: MutableSet<Vendor> = mutableSetOf()
    var disabledLegIntVendors: MutableSet<Vendor> = mutableSetOf()

    fun reset() {
        // New sets replace the old ones, so a set reference fetched before reset keeps its old
        // contents.
        enabledVendors = mutableSetOf()
        disabledVendors = mutableSetOf()
        enabledLegIntVendors = mutableSetOf()
        disabledLegIntVendors = mutableSetOf()
    }

    companion object {
        private val instance = VendorsInfoProvider()

        fun getInstance(): VendorsInfoProvider = instance
    }
}
