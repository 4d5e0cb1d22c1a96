package io.didomi.sdk.vendors

/**
 * The kinds of data processing a vendor declares, each shown in its own TV slider.
 */
enum class VendorLegalType {
    CONSENT, LEGINT, ADDITIONAL, REQUIRED
}
