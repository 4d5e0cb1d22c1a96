/*
 * Extends PurposesViewModel with state and text for the TV purposes screen: a focus position, a
 * flag and an index into the additional data processing list. Label getters query languagesHelper
 * on every read, and several uppercase the result with the default locale. Each switch handler
 * changes purpose state through inherited methods, optionally sets the selected purpose's consent
 * or legitimate-interest state, and then calls onPurposeSwitchWasToggled. The two move methods
 * shift focusedPosition and currentDataProcessingIndex together by one step, within the bounds of
 * additionalDataProcessingList.
 */
package io.didomi.sdk.purpose

import android.content.Context
import io.didomi.sdk.ConsentRepository
import io.didomi.sdk.ContextHelper
import io.didomi.sdk.LanguagesHelper
import io.didomi.sdk.Purpose
import io.didomi.sdk.VendorRepository
import io.didomi.sdk.config.ConfigurationRepository
import io.didomi.sdk.events.EventsRepository
import io.didomi.sdk.events.PreferencesClickAgreeToAllPurposesEvent
import io.didomi.sdk.events.PreferencesClickDisagreeToAllPurposesEvent
import io.didomi.sdk.events.PreferencesClickViewPurposesEvent
import io.didomi.sdk.events.PreferencesClickViewVendorsEvent
import io.didomi.sdk.exceptions.DidomiNotReadyException
import io.didomi.sdk.models.DataProcessing
import java.util.Locale

internal class TVPurposesViewModel(
    configurationRepository: ConfigurationRepository?,
    eventsRepository: EventsRepository?,
    vendorRepository: VendorRepository?,
    languagesHelper: LanguagesHelper?,
    consentRepository: ConsentRepository?,
    contextHelper: ContextHelper?
) : PurposesViewModel(
    configurationRepository,
    eventsRepository,
    vendorRepository,
    languagesHelper,
    consentRepository,
    contextHelper
) {

    /**
     * Starts at 0 and moves up or down by one only together with currentDataProcessingIndex in the
     * move methods.
     */
    var focusedPosition = 0

    var canGoToDetails = false

    /**
     * -1 means no entry is current yet; with a three-entry list, moveDataProcessingNext goes -1,
     * 0, 1, 2 and then returns false, and moveDataProcessingPrevious never brings it back below 0.
     */
    var currentDataProcessingIndex = -1

    /**
     * If the disable call throws DidomiNotReadyException, the disagree event is not sent; the
     * stack trace is printed and the caller carries on.
     */
    private fun hideNoticeSafely() {
        try {
            disableAllConsentPurposesExceptEssentials()
            triggerEvent(PreferencesClickDisagreeToAllPurposesEvent())
        } catch (e: DidomiNotReadyException) {
            e.printStackTrace()
        }
    }

    /**
     * Mirror of hideNoticeSafely: enables every non-essential consent purpose and sends the agree
     * event only if enabling did not throw.
     */
    private fun hidePreferencesSafely() {
        try {
            enableAllConsentPurposesExceptEssentials()
            triggerEvent(PreferencesClickAgreeToAllPurposesEvent())
        } catch (e: DidomiNotReadyException) {
            e.printStackTrace()
        }
    }

    /**
     * Clears the selection, so selectedPurpose-based handlers then receive null.
     */
    fun resetSelectedPurpose() {
        selectedPurpose.value = null
    }

    /**
     * Rebuilt on every read: it fetches the required additional data processing and sorts it, and
     * the translations getter fetches that list again.
     */
    val additionalDataProcessingList: List<DataProcessing>
        get() {
            val additionalDataProcessing = vendorRepository.requiredAdditionalDataProcessing
            return getSortedDataProcessingList(
                additionalDataProcessing,
                additionalDataProcessingTranslations
            )
        }

    val additionalDataProcessingSectionLabel: String
        get() = languagesHelper.getTranslation("additional_data_processing").uppercase(Locale.getDefault())

    val additionalDataProcessingSubtitleLabel: String
        get() = languagesHelper.getTranslation("list_of_additional_data_processing_on_purposes")

    /**
     * Maps each required additional data processing entry to its translated text;
     * additionalDataProcessingList uses it for sorting.
     */
    internal val additionalDataProcessingTranslations: Map<DataProcessing, String>
        get() {
            val additionalDataProcessing = vendorRepository.requiredAdditionalDataProcessing
            return getDataProcessingTranslations(additionalDataProcessing)
        }

    /**
     * Prefers the configured purposes title label, falls back to the view_all_purposes key, then
     * uppercases the result.
     */
    val dataUsageInfoLabel: String
        get() {
            return languagesHelper.getCustomTranslationWithDefault(
                configurationRepository.appConfiguration.preferences.content.purposesTitleLabel,
                "view_all_purposes"
            ).uppercase(Locale.getDefault())
        }

    override fun getEssentialPurposeText(): String? {
        return languagesHelper.getTranslation("essential_purpose_label")
    }

    val purposeConsentOffLabel: String
        get() = languagesHelper.getTranslatedText("consent_off")

    val purposeConsentOnLabel: String
        get() = languagesHelper.getTranslatedText("consent_on")

    val purposeLegIntLabel: String
        get() = languagesHelper.getTranslatedText("object_to_legitimate_interest")

    val purposeLegIntOffLabel: String
        get() = languagesHelper.getTranslatedText("object_to_legitimate_interest_status_off")

    val purposeLegIntOnLabel: String
        get() = languagesHelper.getTranslatedText("object_to_legitimate_interest_status_on")

    val purposeLegalDescriptionLabel: String
        get() = languagesHelper.getTranslatedText("purpose_legal_description").uppercase(Locale.getDefault())

    val purposeMixedLabel: String
        get() = languagesHelper.getTranslatedText("purposes_mixed")

    val purposeOffLabel: String
        get() = languagesHelper.getTranslatedText("purposes_off")

    val purposeOnLabel: String
        get() = languagesHelper.getTranslatedText("purposes_on")

    val purposeReadMoreLabel: String
        get() = languagesHelper.getTranslatedText("read_more")

    val purposeSettingsLabel: String
        get() = languagesHelper.getTranslatedText("settings").uppercase(Locale.getDefault())

    val purposesSectionTitleLabel: String
        get() = languagesHelper.getTranslatedText("section_title_on_purposes").uppercase(Locale.getDefault())

    val quickActionTextLabel: String
        get() = languagesHelper.getCustomTranslationWithDefault(
            configurationRepository.appConfiguration.preferences.content.bulkActionLabel,
            "bulk_action_on_purposes"
        )

    val quickActionTitleLabel: String
        get() = languagesHelper.getTranslatedText("bulk_action_section_title").uppercase(Locale.getDefault())

    /**
     * In V2 mode the result is true if the purpose is enabled or shouldHandleConsentState returns
     * false for it; otherwise only membership in enabledPurposes counts.
     */
    fun isPurposeSwitchChecked(purpose: Purpose?): Boolean {
        return if (configurationRepository.shouldUseV2()) {
            enabledPurposes.contains(purpose) || !shouldHandleConsentState(purpose) ||
                    (!disabledPurposes.contains(purpose) && !shouldHandleConsentState(purpose))
        } else {
            enabledPurposes.contains(purpose)
        }
    }

    /**
     * The bulk switch applies to every non-essential consent purpose: on means enable all and send
     * agree, off means disable all and send disagree.
     */
    fun onBulkSwitchToggled(isChecked: Boolean) {
        if (isChecked) {
            hidePreferencesSafely()
        } else {
            hideNoticeSafely()
        }
        onPurposeSwitchWasToggled()
    }

    fun onDataUsageInfoTabSelected() {
        triggerEvent(PreferencesClickViewPurposesEvent())
    }

    /**
     * Acts on the currently selected purpose and records state 2 when it is switched on and 0 when
     * it is switched off.
     */
    fun onDetailPurposeSwitchToggled(isChecked: Boolean) {
        if (isChecked) {
            enablePurpose(selectedPurpose.value)
            setSelectedPurposeConsentState(2)
        } else {
            disablePurpose(selectedPurpose.value)
            setSelectedPurposeConsentState(0)
        }

        onPurposeSwitchWasToggled()
    }

    /**
     * The switch is inverted: checked means the user objects, so legitimate interest is disabled
     * with state 0, and unchecked re-enables it with state 2.
     */
    fun onLegIntSwitchToggled(isChecked: Boolean) {
        if (isChecked) {
            disableLegitimatePurpose(selectedPurpose.value)
            setSelectedPurposeLegIntState(0)
        } else {
            enableLegitimatePurpose(selectedPurpose.value)
            setSelectedPurposeLegIntState(2)
        }

        onPurposeSwitchWasToggled()
    }

    fun onPartnersTabSelected() {
        triggerEvent(PreferencesClickViewVendorsEvent())
    }

    /**
     * Unlike the detail switch, this changes the given purpose through the click handlers and does
     * not set a selected-purpose state.
     */
    fun onPurposeSwitchToggled(purpose: Purpose?, isChecked: Boolean) {
        if (isChecked) {
            onEnablePurposeClicked(purpose)
        } else {
            onDisablePurposeClicked(purpose)
        }
        onPurposeSwitchWasToggled()
    }

    /**
     * Sets requiredPurposes first so that the one-argument overload runs against newPurposes.
     */
    override fun preparePurposesForPresentation(
        context: Context?,
        newPurposes: Set<Purpose>
    ): List<Purpose> {
        requiredPurposes = newPurposes
        return preparePurposesForPresentation(context)
    }

    /**
     * Returns false without moving when the index is already on the last entry or the list is
     * empty, so the caller can leave focus where it is.
     */
    fun moveDataProcessingNext(): Boolean {

        // No data processing to move to
        if (currentDataProcessingIndex >= additionalDataProcessingList.size - 1) {
            return false
        }

        focusedPosition ++
        currentDataProcessingIndex ++
        return true
    }

    /**
     * Returns false at index 0 or below, so a starting value of -1 also stays put.
     */
    fun moveDataProcessingPrevious(): Boolean {

        // No data processing to move to
        if (currentDataProcessingIndex <= 0) {
            return false
        }

        focusedPosition--
        currentDataProcessingIndex --
        return true
    }
}
