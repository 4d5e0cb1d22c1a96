/*
 * Extends a vendor-list view model with the text, labels and QR codes for a vendors screen that is
 * driven by focus positions. Most members read the currently selected vendor. The private build
 * helpers each fetch one category of data processing for that vendor, and formatProcessingsText
 * turns the list into a sorted block of upper-case titles and legal descriptions;
 * getLegalDescriptionText picks the helper for a VendorLegalType. Label getters fetch translations
 * on every access and cache nothing. Switch handlers turn a switch state into status code 0 or 2,
 * write it through inherited setters, then call the inherited toggle callback.
 */
package io.didomi.sdk.vendors

import android.graphics.Bitmap
import io.didomi.sdk.LanguagesHelper
import io.didomi.sdk.Vendor
import io.didomi.sdk.VendorRepository
import io.didomi.sdk.config.ConfigurationRepository
import io.didomi.sdk.events.EventsRepository
import io.didomi.sdk.models.DataProcessing
import io.didomi.sdk.purpose.DataProcessingNameComparator
import io.didomi.sdk.utils.ItemsListUtil
import io.didomi.sdk.utils.QRCodeUtils
import java.util.Collections

class TVVendorsViewModel(configurationRepository: ConfigurationRepository?,
                              eventsRepository: EventsRepository?, vendorRepository: VendorRepository?,
                              languagesHelper: LanguagesHelper?) :
        VendorsViewModel(configurationRepository, eventsRepository, vendorRepository, languagesHelper) {

    // Data handling
    var focusedPosition: Int = 0
    /**
     * Focus positions and canGoToDetails are only stored here for the caller; nothing in this
     * class reads them.
     */
    var detailFocusedPosition: Int = 0

    var canGoToDetails = false

    private fun buildAdditionalDataProcessingText(): String {
        // With no selected vendor the result is an empty string, so getLegalDescriptionText never
        // returns null.
        val selectedVendor = this.selectedVendor.value ?: return ""

        val dataProcessing = vendorRepository.getRequiredAdditionalDataProcessing(selectedVendor)

        if (dataProcessing.size == 0) {
            return ""
        }

        // The repository result is copied into an ArrayList, which gives formatProcessingsText a
        // mutable list that it can sort in place.
        return formatProcessingsText(ArrayList(dataProcessing))
    }

    // Sorts the items by name and writes each as an upper-case title followed by its legal description
    private fun formatProcessingsText(dataProcessing: MutableList<out DataProcessing>): String {
        val stringBuilder = StringBuilder()

        // Sorts the argument in place, so the caller's list is reordered. The consent and
        // legitimate-interest helpers pass their lists directly rather than a copy.
        Collections.sort(dataProcessing, DataProcessingNameComparator(languagesHelper))

        for (purpose in dataProcessing) {
            // Items A and B produce "\nA\n\ndescA\n\nB\n\ndescB\n". Each block starts and ends
            // with a newline, so consecutive blocks are separated by one blank line.
            stringBuilder.append("\n")
            // toUpperCase without an argument upper-cases using the device's default locale.
            val name = languagesHelper.getTranslation(purpose.name).toUpperCase()
            stringBuilder.append(name)
            stringBuilder.append("\n\n")
            val description = languagesHelper.getTranslation(purpose.descriptionLegal)
            stringBuilder.append(description)
            stringBuilder.append("\n")
        }

        return stringBuilder.toString()
    }

    private fun buildConsentPurposesText(): String {
        val selectedVendor = this.selectedVendor.value ?: return ""
        // The list from the inherited getConsentPurposes is passed on uncopied, so the formatter's
        // sort reorders it.
        val dataProcessing = getConsentPurposes(selectedVendor)

        if (dataProcessing.size == 0) {
            return ""
        }

        return formatProcessingsText(dataProcessing)
    }

    private fun buildEssentialPurposesText(): String {
        val selectedVendor = this.selectedVendor.value ?: return ""

        val dataProcessing = vendorRepository.getEssentialPurposes(selectedVendor)

        if (dataProcessing.size == 0) {
            return ""
        }

        return formatProcessingsText(ArrayList(dataProcessing))
    }

    private fun buildLegIntPurposesText(): String {
        val selectedVendor = this.selectedVendor.value ?: return ""

        val dataProcessing = getLegIntPurposes(selectedVendor)

        if (dataProcessing.size == 0) {
            return ""
        }

        return formatProcessingsText(dataProcessing)
    }

    fun getAdditionalDataProcessingListText(): String? {
        val selectedVendor = this.selectedVendor.value ?: return null
        // The elvis only catches a null list. An empty list still goes to
        // dataProcessingsListToString, whereas the private build helpers return "" when the list
        // is empty.
        val dataProcessing = vendorRepository.getRequiredAdditionalDataProcessing(selectedVendor) ?: return null
        return ItemsListUtil.dataProcessingsListToString(languagesHelper, dataProcessing)
    }

    val consentDataPurposesListText: String? get() {
        val selectedVendor = this.selectedVendor.value ?: return null
        val dataProcessing = getConsentPurposes(selectedVendor) ?: return null
        return ItemsListUtil.dataProcessingsListToString(languagesHelper, dataProcessing)
    }

    fun getEssentialPurposesListText(): String? {
        val selectedVendor = this.selectedVendor.value ?: return null
        // Delegates to the inherited overload that takes the vendor explicitly.
        return getEssentialPurposesListText(selectedVendor)
    }

    fun getLegIntDataPurposesListText(): String? {
        val selectedVendor = this.selectedVendor.value ?: return null
        val dataProcessing = getLegIntPurposes(selectedVendor) ?: return null
        return ItemsListUtil.dataProcessingsListToString(languagesHelper, dataProcessing)
    }

    /**
     * This when is used as an expression, so it must cover every VendorLegalType. A new enum value
     * will not compile until it is mapped here.
     */
    fun getLegalDescriptionText(legalType: VendorLegalType): String = when (legalType) {
        VendorLegalType.CONSENT -> buildConsentPurposesText()
        VendorLegalType.LEGINT -> buildLegIntPurposesText()
        VendorLegalType.ADDITIONAL -> buildAdditionalDataProcessingText()
        VendorLegalType.REQUIRED -> buildEssentialPurposesText()
    }

    /**
     * The same legal types map to inherited section titles, upper-cased to match the headers built
     * elsewhere in this class.
     */
    fun getLegalSubtitleText(legalType: VendorLegalType): String = when (legalType) {
        VendorLegalType.CONSENT -> consentDataProcessingTitle.toUpperCase()
        VendorLegalType.LEGINT -> legitimateInterestDataProcessingTitle.toUpperCase()
        VendorLegalType.ADDITIONAL -> additionalDataProcessingTitle.toUpperCase()
        VendorLegalType.REQUIRED -> essentialPurposesTitle.toUpperCase()
    }

    fun getQRCodeIabImage(size: Int): Bitmap? {
        // Always encodes the fixed link from the companion object. size is passed unchanged to the
        // encoder, and any null from the encoder is returned as is.
        return QRCodeUtils.encodeAsBitmap(iabLink, size)
    }

    fun getQRCodeVendorPrivacyImage(size: Int): Bitmap? {
        val selectedVendor = this.selectedVendor.value ?: return null
        // There is no QR code when nothing is selected or the vendor has no privacy policy URL.
        val vendorPrivacyPolicyUrl = selectedVendor.privacyPolicyUrl ?: return null

        return QRCodeUtils.encodeAsBitmap(vendorPrivacyPolicyUrl, size)
    }

    // Data for header
    val quickActionTextLabel: String get() {
        // Uses the label configured in the app preferences when present, with the translation key
        // as the fallback.
        return languagesHelper.getCustomTranslationWithDefault(configurationRepository.appConfiguration.preferences.content.bulkActionOnVendorsLabel,
                "bulk_action_on_vendors")
    }
    val settingsTitleLabel: String get() {
        return languagesHelper.getTranslatedText("settings").toUpperCase()
    }
    val vendorsTitleLabel: String get() {
        return languagesHelper.getCustomTranslationWithDefault(configurationRepository.appConfiguration.preferences.content.ourPartnersLabel,
                "our_partners_title")
    }

    // Data for vendors summary
    val quickActionTitleLabel: String get() {
        return languagesHelper.getTranslatedText("bulk_action_section_title").toUpperCase()
    }
    val vendorsSectionTitleLabel: String get() {
        return languagesHelper.getTranslatedText("our_partners_title").toUpperCase()
    }

    // Data for vendor detail
    val vendorConsentLabel: String get() {
        return languagesHelper.getTranslatedText("consent")
    }
    val vendorConsentOffLabel: String get() {
        return languagesHelper.getTranslatedText("consent_off")
    }
    fun getVendorConsentOnLabel(): String {
        return languagesHelper.getTranslatedText("consent_on")
    }
    val vendorIabTitleLabel: String get() {
        return languagesHelper.getTranslatedText("vendor_iab_transparency_button_title")
    }
    val vendorIabDescriptionText: String get() {
        val params = HashMap<String, String>()
        // The translation's {url} placeholder is filled with the fixed IAB link.
        params["{url}"] = iabLink
        return languagesHelper.getTranslatedText("external_link_description", params)
    }
    val vendorLegIntLabel: String get() {
        return languagesHelper.getTranslatedText("object_to_legitimate_interest")
    }
    val vendorLegIntOffLabel: String get() {
        return languagesHelper.getTranslatedText("object_to_legitimate_interest_status_off")
    }
    val vendorLegIntOnLabel: String get() {
        return languagesHelper.getTranslatedText("object_to_legitimate_interest_status_on")
    }
    val vendorOffLabel: String get() {
        return languagesHelper.getTranslatedText("purposes_off")
    }
    val vendorOnLabel: String get() {
        return languagesHelper.getTranslatedText("purposes_on")
    }
    val vendorPrivacyDescriptionText: String get() {
        val selectedVendor = this.selectedVendor.value ?: return ""
        // Returns an empty string in the same two cases where getQRCodeVendorPrivacyImage returns
        // null.
        val vendorPrivacyPolicyUrl = selectedVendor.privacyPolicyUrl ?: return ""
        val params = HashMap<String, String>()
        params["{url}"] = vendorPrivacyPolicyUrl
        return languagesHelper.getTranslatedText("external_link_description", params)
    }
    fun getVendorPrivacyPolicyLabel(vendor: Vendor):String {
        val params = HashMap<String, String>()
        params["{vendorName}"] = vendor.name
        return languagesHelper.getTranslatedText("vendor_privacy_policy_button_title", params)
    }
    val vendorPrivacyPolicyTitle: String get() {
        val selectedVendor = this.selectedVendor.value ?: return ""
        // A missing vendor name gives an empty title rather than a title with an unfilled
        // placeholder.
        val vendorName = selectedVendor.name ?: return ""
        val params = HashMap<String, String>()
        params["{vendorName}"] = vendorName
        return languagesHelper.getTranslatedText("vendor_privacy_policy_title", params).toUpperCase()
    }
    fun getVendorReadMoreLabel(): String {
        return languagesHelper.getTranslatedText("read_more")
    }

    // Bulk handling
    fun isVendorSwitchChecked(vendor: Vendor?): Boolean {
        // Consent counts as on when the vendor is enabled or its consent state is not handled.
        // Legitimate interest counts as on unless the vendor is in disabledLegIntVendors and that
        // state is handled. Example: a vendor that is enabled but also in disabledLegIntVendors,
        // with legitimate interest handled, shows unchecked.
        var vendorCheckedStatus = (((vendor in vendorsInfoProvider.enabledVendors) || !shouldHandleConsentState(vendor)))
        var vendorLegIntStatus = ((vendor !in vendorsInfoProvider.disabledLegIntVendors) || !shouldHandleLegitimateInterestState(vendor))

        return vendorCheckedStatus && vendorLegIntStatus
    }

    // Status codes: 2 when the switch is on, 0 when it is off
    fun onBulkSwitchToggled(isChecked: Boolean) {
        // For example, isChecked true gives bulkAction 2.
        val bulkAction = if (isChecked) 2 else 0
        // All vendors are updated before the bulk toggle callback runs, and the callback receives
        // the same code.
        updateAllVendors(bulkAction)
        onBulkVendorSwitchWasToggled(bulkAction)
    }

    fun onDetailVendorSwitchToggled(isChecked: Boolean) {
        when (isChecked) {
            // Unlike the legitimate-interest switch, checked here maps to 2.
            true -> setSelectedVendorConsentState(2)
            false -> setSelectedVendorConsentState(0)
        }
        onVendorSwitchWasToggled()
    }

    // The switch objects to legitimate interest, so the status codes are inverted
    fun onLegIntSwitchToggled(isChecked: Boolean) {
        when (isChecked) {
            // A checked objection switch writes 0 to the legitimate-interest state; an unchecked
            // one writes 2.
            true -> setSelectedVendorLegIntState(0)
            false -> setSelectedVendorLegIntState(2)
        }
        // Both per-vendor switches end with the same inherited callback, after the state has been
        // written.
        onVendorSwitchWasToggled()
    }

    fun resetSelectedVendor() {
        // After this, getters that read the selected vendor return "" or null until a vendor is
        // selected again.
        selectedVendor.value = null
    }

    companion object {
        /**
         * A compile-time constant shared by getQRCodeIabImage and vendorIabDescriptionText, so the
         * QR code and the description show the same link.
         */
        const val iabLink: String = "https://iabtcf.com"
    }
}
