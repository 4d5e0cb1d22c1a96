/*
 * Holds the state behind a purposes preferences screen: which purposes and vendors the user has
 * enabled or disabled for consent and, when shouldUseV2 is true, for legitimate interest. The
 * constructor seeds the purpose sets from the stored consent token, filtered to the required
 * purposes, while vendor choices live in the shared VendorsInfoProvider instance rather than in
 * this class. UI callbacks such as onPurposeSwitchToggled, onPurposeConsentChanged and
 * onPurposeLegIntChanged change those sets. The agree-all, disagree-all and save actions fill in
 * vendors the user did not choose, pass all eight sets to the SDK singleton through saveConsent,
 * emit an event and hide the notice and preferences. The class also supplies translated labels,
 * theme colors and a sorted, clickable text listing additional data processing.
 */
package io.didomi.sdk.purpose;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import io.didomi.sdk.ConsentRepository;
import io.didomi.sdk.ContextHelper;
import io.didomi.sdk.Didomi;
import io.didomi.sdk.LanguagesHelper;
import io.didomi.sdk.Purpose;
import io.didomi.sdk.Vendor;
import io.didomi.sdk.VendorRepository;
import io.didomi.sdk.common.ButtonThemeHelper;
import io.didomi.sdk.common.PurposeAndVendorViewModelUtils;
import io.didomi.sdk.config.AppConfiguration;
import io.didomi.sdk.config.ConfigurationRepository;
import io.didomi.sdk.events.Event;
import io.didomi.sdk.events.EventsRepository;
import io.didomi.sdk.events.PreferencesClickAgreeToAllEvent;
import io.didomi.sdk.events.PreferencesClickDisagreeToAllEvent;
import io.didomi.sdk.events.PreferencesClickPurposeAgreeEvent;
import io.didomi.sdk.events.PreferencesClickPurposeDisagreeEvent;
import io.didomi.sdk.events.PreferencesClickSaveChoicesEvent;
import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.models.DataProcessing;
import io.didomi.sdk.utils.PreferencesTitleUtil;
import io.didomi.sdk.vendors.VendorsInfoProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * As an androidx ViewModel, one instance outlives configuration changes of the screen that owns
 * it, so these sets keep the user's unsaved choices across rotations.
 */
public class PurposesViewModel extends ViewModel {
    protected ConfigurationRepository configurationRepository;
    private EventsRepository eventsRepository;
    protected LanguagesHelper languagesHelper;
    private ContextHelper contextHelper;
    private AppConfiguration appConfiguration;
    /**
     * Kept so that recalculateHighlightBackground can rebuild the highlight drawable later without
     * being given the theme again.
     */
    private AppConfiguration.Theme theme;

    /**
     * These colors and drawables are computed once in updateThemeColors and then only read through
     * the getters.
     */
    private int regularTextColor;
    private int highlightTextColor;
    private int linkColor;
    private int themeColor;
    private boolean isLinkColorSet;
    private GradientDrawable highlightBackground;
    private GradientDrawable regularBackground;

    private ConsentRepository consentRepository;
    /**
     * Turns true once any purpose is given a category whose icon resolves to a nonzero resource
     * id; preparePurposesForPresentation resets it before reassigning categories.
     */
    private boolean shouldAddRoomForIcon = false;

    /**
     * Observed by the detail view; the two state LiveData below use the codes 0 = disagree, 1 =
     * unset, 2 = agree.
     */
    protected MutableLiveData<Purpose> selectedPurpose;
    private MutableLiveData<Integer> selectedPurposeConsentState;
    private MutableLiveData<Integer> selectedPurposeLegIntState;
    /**
     * enablePurpose, disablePurpose and unsetPurpose keep a purpose in at most one of these two
     * sets; a purpose in neither counts as unset.
     */
    private Set<Purpose> enabledPurposes;
    private Set<Purpose> disabledPurposes;

    protected VendorRepository vendorRepository;
    /**
     * Replaced wholesale by the preparePurposesForPresentation overload that takes a set, which
     * also reloads the two sets above.
     */
    protected Set<Purpose> requiredPurposes;
    /**
     * Start empty so that code running without V2 sees empty legitimate interest sets instead of
     * null; they are only filled in the V2 branch of the constructor.
     */
    private Set<Purpose> requiredPurposesConsent = new HashSet<>();
    private Set<Purpose> requiredPurposesLegInt = new HashSet<>();
    private Set<Purpose> enabledLegitimatePurposes = new HashSet<>();
    private Set<Purpose> disabledLegitimatePurposes = new HashSet<>();
    private Set<Vendor> requiredVendorsConsent;
    /**
     * Stays null unless V2 is used, which is why the two leg-int vendor loops check for null
     * first.
     */
    private Set<Vendor> requiredVendorsLegInt;
    /**
     * Shared instance, so vendor choices made here are visible to any other code that reads the
     * same provider.
     */
    private VendorsInfoProvider vendorsInfoProvider;

    private boolean hasScrolledToTheBottom;
    private boolean disableButtonsUntilScroll;

    public PurposesViewModel(ConfigurationRepository configurationRepository, EventsRepository eventsRepository, VendorRepository vendorRepository, final LanguagesHelper languagesHelper, final ConsentRepository consentRepository, final ContextHelper contextHelper) {
        shouldAddRoomForIcon = false;
        hasScrolledToTheBottom = false;
        disableButtonsUntilScroll = false;
        vendorsInfoProvider = VendorsInfoProvider.Companion.getInstance();
        selectedPurpose = new MutableLiveData<>();
        selectedPurposeConsentState = new MutableLiveData<>();
        selectedPurposeLegIntState = new MutableLiveData<>();
        this.configurationRepository = configurationRepository;
        this.eventsRepository = eventsRepository;
        this.vendorRepository = vendorRepository;
        this.languagesHelper = languagesHelper;
        this.consentRepository = consentRepository;
        this.appConfiguration = configurationRepository.getAppConfiguration();

        this.contextHelper = contextHelper;

        // Must be read before the two filterRequiredPurposes calls below, which keep only purposes
        // found in this set.
        requiredPurposes = vendorRepository.getRequiredPurposes();

        // Without V2 there is no consent versus legitimate interest split, so every required
        // vendor is treated as a consent vendor.
        requiredVendorsConsent = configurationRepository.shouldUseV2()
                ? vendorRepository.getRequiredVendorsConsent()
                : vendorRepository.getAllRequiredVendors();

        // Example: the token enables {A, X} and the required purposes are {A, B}, so
        // enabledPurposes becomes {A}; X is dropped.
        enabledPurposes = filterRequiredPurposes(this.consentRepository.getConsentToken().getEnabledPurposes().values());

        disabledPurposes = filterRequiredPurposes(this.consentRepository.getConsentToken().getDisabledPurposes().values());
        disableButtonsUntilScroll = this.appConfiguration.getPreferences().getDisableButtonsUntilScroll();

        vendorRepository.getRequiredFeatures();
        vendorRepository.getRequiredSpecialPurposes();


        // Legitimate interest sets and leg-int vendors are only set up under V2; otherwise the
        // fields keep their empty or null defaults.
        if (configurationRepository.shouldUseV2()) {
            requiredPurposesConsent = vendorRepository.getRequiredPurposesConsent();
            requiredPurposesLegInt = vendorRepository.getRequiredPurposesLegInt();
            // Has to follow the assignment of requiredPurposesLegInt just above, because it
            // iterates that set.
            initLegitimatePurposeSets();
            requiredVendorsLegInt = vendorRepository.getRequiredVendorsLegInt();
            // Copies the token's leg-int vendor choices into the shared provider so later edits
            // start from the stored state.
            vendorsInfoProvider.setEnabledLegIntVendors(
                    new HashSet<>(consentRepository.getConsentToken().getEnabledLegIntVendors().values()));
            vendorsInfoProvider.setDisabledLegIntVendors(
                    new HashSet<>(consentRepository.getConsentToken().getDisabledLegIntVendors().values()));
        }

        // Runs last so every color field is set before any getter is called.
        updateThemeColors(configurationRepository.getAppConfiguration().getTheme());
    }

    /* Getters */

    public LiveData<Purpose> getSelectedPurpose() {
        return selectedPurpose;
    }

    public MutableLiveData<Integer> getSelectedPurposeConsentState() {
        return selectedPurposeConsentState;
    }

    public MutableLiveData<Integer> getSelectedPurposeLegIntState() {
        return selectedPurposeLegIntState;
    }

    public Set<Purpose> getEnabledPurposes() {
        return enabledPurposes;
    }

    public Set<Purpose> getEnabledLegitimatePurposes() {
        return enabledLegitimatePurposes;
    }

    /**
     * Returns a new set holding only the given purposes that are also required; a null
     * requiredPurposes or an empty input yields an empty set.
     */
    private Set<Purpose> filterRequiredPurposes(Collection<Purpose> purposeList) {
        Set<Purpose> result = new HashSet<>();

        for (Purpose purpose : purposeList) {
            if (requiredPurposes != null && requiredPurposes.contains(purpose)) {
                result.add(purpose);
            }
        }

        return result;
    }

    public Set<Vendor> getRequiredVendorsConsent() {
        return requiredVendorsConsent;
    }

    public Set<Vendor> getRequiredVendorsLegInt() {
        return requiredVendorsLegInt;
    }

    public Set<Purpose> getDisabledPurposes() {
        return disabledPurposes;
    }

    public Set<Purpose> getDisabledLegitimatePurposes(){
        return disabledLegitimatePurposes;
    }

    public Set<Vendor> getDisabledVendorsConsent() {
        return vendorsInfoProvider.getDisabledVendors();
    }

    public Set<Vendor> getDisabledVendorsLegInt() {
        return vendorsInfoProvider.getDisabledLegIntVendors();
    }

    public Set<Vendor> getEnabledVendorsConsent() {
        return vendorsInfoProvider.getEnabledVendors();
    }

    public Set<Vendor> getEnabledVendorsLegInt() {
        return vendorsInfoProvider.getEnabledLegIntVendors();
    }

    /* Actions */

    private void hidePreferencesSafely() {
        try {
            Didomi.getInstance().hidePreferences();
        } catch (DidomiNotReadyException exception) {
            exception.printStackTrace();
        }
    }

    private void hideNoticeSafely() {
        try {
            Didomi.getInstance().hideNotice();
        } catch (DidomiNotReadyException exception) {
            exception.printStackTrace();
        }
    }

    private List<PurposeCategory> getPurposeCategories() {
        return configurationRepository.getAppConfiguration().getPreferences().getPurposeCategories();
    }

    /**
     * The consent part is cleared to unset, but the legitimate interest part is enabled, because
     * onPurposeLegIntChanged handles only 0 and 2 and has no unset value.
     */
    private void unsetPurposeState(Purpose purpose) {
        if(shouldHandleConsentState(purpose)) {
            unsetPurpose(purpose);
        }

        if(shouldHandleLegitimateInterestState(purpose)) {
            enableLegitimatePurpose(purpose);
        }
    }

    /**
     * Matches only on a non-null, non-empty id equal to the category's purpose id; if several
     * categories match, the last one in the list wins.
     */
    private void assignPurposeCategory(final Purpose purpose, final PurposeCategory category, final Context context, final ContextHelper contextHelper) {
        if(purpose.getId() != null && !purpose.getId().isEmpty() && purpose.getId().equals(category.getPurposeId())) {
            purpose.setCategory(category);
            updateShouldAddRoomForIcon(category, context, contextHelper);
        }
    }

    /**
     * Stores the theme and derives every color and drawable from it through ButtonThemeHelper plus
     * the two local calculate methods.
     */
    private void updateThemeColors(AppConfiguration.Theme theme) {
        this.theme = theme;
        themeColor = ButtonThemeHelper.calculateThemeColor(theme);
        highlightBackground = ButtonThemeHelper.calculateHighlightBackground(theme, calculateHighlightBackgroundColor(theme));
        regularBackground = ButtonThemeHelper.calculateRegularBackground(theme);
        highlightTextColor = calculateHighlightTextColor(theme);
        regularTextColor = ButtonThemeHelper.calculateRegularTextColor(theme);
        linkColor = ButtonThemeHelper.calculateLinkColor(theme);
        isLinkColorSet = ButtonThemeHelper.isLinkColorSet(theme);
    }

    /**
     * Only ever moves the flag from false to true; a category whose icon resolves to 0 leaves it
     * unchanged.
     */
    private void updateShouldAddRoomForIcon(final PurposeCategory category, final Context context, final ContextHelper contextHelper) {
        if (!shouldAddRoomForIcon && contextHelper.getImageResourceId(context, category.getIcon()) != 0) {
            shouldAddRoomForIcon = true;
        }
    }

    /**
     * Relies on the theme stored by updateThemeColors in the constructor.
     */
    public void recalculateHighlightBackground() {
        highlightBackground = ButtonThemeHelper.calculateHighlightBackground(theme, calculateHighlightBackgroundColor(theme));
    }

    public String getYouAllowText() {
        return languagesHelper.getTranslation("you_allow");
    }

    public String getVendorsViewLabel() {
        return languagesHelper.getTranslation("view_our_partners").toUpperCase();
    }

    public String getViewAllText() {
        return languagesHelper.getTranslation("view_all_partners").toUpperCase() + " \u2192";
    }

    /**
     * Special features use the opt_in label instead of consent; both translations are fetched
     * whichever one is returned.
     */
    public String getConsentToggleText() {
        String consentText = languagesHelper.getTranslatedText("consent");
        String consentReplacementText = languagesHelper.getTranslatedText("opt_in");
        return isSpecialFeature() ? consentReplacementText : consentText;
    }

    public String getLegitimateInterestToggleText() {
        return languagesHelper.getTranslatedText("legitimate_interest");
    }

    public String getEssentialPurposeText() {
        return languagesHelper.getTranslation("essential_purpose_label").toUpperCase();
    }

    /**
     * Returns false when no purpose is selected instead of failing.
     */
    public boolean isSpecialFeature() {
        return selectedPurpose != null
                && selectedPurpose.getValue() != null
                && selectedPurpose.getValue().isSpecialFeature();
    }

    public String getDataProcessingName(DataProcessing dataProcessing) {
        return languagesHelper.getTranslation(dataProcessing.getName());
    }

    public String getDataProcessingDescription(DataProcessing dataProcessing) {
        return languagesHelper.getTranslation(dataProcessing.getDescription());
    }

    public String getDataProcessingDescriptionLegal(DataProcessing dataProcessing) {
        return languagesHelper.getTranslation(dataProcessing.getDescriptionLegal());
    }

    public String getPurposeName(Purpose purpose) {
        return languagesHelper.getTranslation(purpose.getName());
    }

    public String getPurposeDescription(Purpose purpose) {
        return languagesHelper.getTranslation(purpose.getDescription());
    }

    // 0 = disagree, 1 = unset, 2 = agree
    public int getPurposeSwitchStatus(Purpose purpose) {
        if(configurationRepository.shouldUseV2()) {
            if((!enabledPurposes.contains(purpose) && shouldHandleConsentState(purpose)) ||
                    (!enabledLegitimatePurposes.contains(purpose) && shouldHandleLegitimateInterestState(purpose))) {
                if((!disabledPurposes.contains(purpose) && shouldHandleConsentState(purpose)) ||
                        (!disabledLegitimatePurposes.contains(purpose) && shouldHandleLegitimateInterestState(purpose))) {
                    return 1;
                }
                return 0;
            }
        } else{
            if (!enabledPurposes.contains(purpose)) {
                if (disabledPurposes.contains(purpose)) {
                    return 0;
                }
                return 1;
            }
        }
        return 2;
    }

    /**
     * Needs a selected purpose; with none, getValue returns null and the call throws a
     * NullPointerException.
     */
    public String getPurposeDescriptionLegal() {
        return languagesHelper.getTranslation(getSelectedPurpose().getValue().getDescriptionLegal());
    }

    /**
     * Uses the configured text when there is one, otherwise the translation for the default key;
     * the three button labels below follow the same pattern.
     */
    public String getPurposesMessageText() {
        return languagesHelper.getCustomTranslationWithDefault(
                configurationRepository.getAppConfiguration().getPreferences().getContent().getText(),
                "preferences_message");
    }

    public String getSaveButtonLabel() {
        return languagesHelper.getCustomTranslationWithDefault(
                configurationRepository.getAppConfiguration().getPreferences().getContent().getSave(),
                "save_11a80ec3");
    }

    public String getAgreeButtonLabel() {
        return languagesHelper.getCustomTranslationWithDefault(
                configurationRepository.getAppConfiguration().getPreferences().getContent().getAgreeToAll(),
                "agree_to_all_5b7ca45d");
    }

    public String getDisagreeButtonLabel() {
        return languagesHelper.getCustomTranslationWithDefault(
                configurationRepository.getAppConfiguration().getPreferences().getContent().getDisagreeToAll(),
                "disagree_to_all_c0355616");
    }

    /**
     * Legitimate interest is shown as agreed unless explicitly disabled, while consent is 0 if
     * disabled, 2 if enabled and 1 if in neither set.
     */
    public void initializeSelectedPurposeStates(Purpose purpose) {
        setSelectedPurposeLegIntState(disabledLegitimatePurposes.contains(purpose) ? 0 : 2);
        setSelectedPurposeConsentState(disabledPurposes.contains(purpose)
                ? 0
                : (enabledPurposes.contains(purpose) ? 2 : 1));
    }

    /**
     * Changes the state first and then emits the disagree event carrying the purpose id;
     * onEnablePurposeClicked mirrors this with the agree event.
     */
    protected void onDisablePurposeClicked(Purpose purpose) {
        disablePurposeIfApplicable(purpose);
        triggerEvent(new PreferencesClickPurposeDisagreeEvent(purpose.getId()));
    }

    protected void onEnablePurposeClicked(Purpose purpose) {
        enablePurposeIfApplicable(purpose);
        triggerEvent(new PreferencesClickPurposeAgreeEvent(purpose.getId()));
    }

    /**
     * Without V2 only consent is touched; under V2 each side is changed only if the purpose
     * declares it.
     */
    protected void disablePurposeIfApplicable(Purpose purpose) {
        if(shouldHandleConsentState(purpose)) {
            disablePurpose(purpose);
        }
        if(shouldHandleLegitimateInterestState(purpose)) {
            disableLegitimatePurpose(purpose);
        }
    }

    protected void enablePurposeIfApplicable(Purpose purpose) {
        if(shouldHandleConsentState(purpose)) {
            enablePurpose(purpose);
        }
        if(shouldHandleLegitimateInterestState(purpose)) {
            enableLegitimatePurpose(purpose);
        }
    }

    /**
     * @see PurposeAndVendorViewModelUtils#shouldShowDismissButton(ConfigurationRepository, boolean)
     */
    public boolean shouldShowDismissButton(boolean viewInitialized) {
        return PurposeAndVendorViewModelUtils.shouldShowDismissButton(configurationRepository, viewInitialized);
    }

    /**
     * True only when the preferences are shown while consent is missing and closing is not allowed
     * in that case.
     */
    public boolean shouldBeCancelable() {
        AppConfiguration.Preferences preferences = configurationRepository.getAppConfiguration().getPreferences();
        return preferences.getShowWhenConsentIsMissing() && !preferences.getCanCloseWhenConsentIsMissing();
    }

    public boolean getShouldAddRoomForIcon() {
        return shouldAddRoomForIcon;
    }

    /**
     * A null or empty legal description means there is no legal section to show.
     */
    public boolean shouldShowDescriptionLegal() {
        return !TextUtils.isEmpty(getPurposeDescriptionLegal());
    }

    public void setSelectedPurpose(Purpose purpose) {
        selectedPurpose.setValue(purpose);
    }

    public void setSelectedPurposeConsentState(Integer status) {
        selectedPurposeConsentState.setValue(status);
    }

    public void setSelectedPurposeLegIntState(Integer status) {
        selectedPurposeLegIntState.setValue(status);
    }

    public void onViewCancelled() {
        hidePreferencesSafely();
    }

    /**
     * Every required purpose becomes disabled; vendor-wise, the disabled set is replaced by the
     * required consent vendors minus any vendor currently enabled, and the enabled set is left as
     * is.
     */
    public void disableAll() {
        disabledPurposes = new HashSet<>(requiredPurposes);
        enabledPurposes = new HashSet<>();

        vendorsInfoProvider.setDisabledVendors(new HashSet<>(requiredVendorsConsent));
        vendorsInfoProvider.getDisabledVendors().removeAll(vendorsInfoProvider.getEnabledVendors());
    }

    @VisibleForTesting
    public void enableAll() {
        enabledPurposes = new HashSet<>(requiredPurposes);
        disabledPurposes = new HashSet<>();

        vendorsInfoProvider.getEnabledVendors().addAll(requiredVendorsConsent);
        vendorsInfoProvider.getDisabledVendors().removeAll(requiredVendorsConsent);
    }

    @VisibleForTesting
    public void enableAllVendorLegIntUnselected() {
        if (requiredVendorsLegInt != null) {
            for (Vendor vendor : requiredVendorsLegInt) {
                if (!vendorsInfoProvider.getDisabledLegIntVendors().contains(vendor)) {
                    vendorsInfoProvider.getEnabledLegIntVendors().add(vendor);
                }
            }
        }
    }

    @VisibleForTesting
    public void disableAllVendorLegIntUnselected() {
        if (requiredVendorsLegInt != null) {
            for (Vendor vendor : requiredVendorsLegInt) {
                if (!vendorsInfoProvider.getEnabledLegIntVendors().contains(vendor)) {
                    vendorsInfoProvider.getDisabledLegIntVendors().add(vendor);
                }
            }
        }
    }

    // Method exposed for testing purposes
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public void enableAllConsentPurposes() {
        enabledPurposes = configurationRepository.shouldUseV2()
                ? new HashSet<>(vendorRepository.getRequiredPurposesConsent())
                : new HashSet<>(requiredPurposes);
        disabledPurposes = new HashSet<>();
    }

    // Method exposed for testing purposes
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public void disableAllConsentPurposes() {
        enabledPurposes = new HashSet<>();
        disabledPurposes = configurationRepository.shouldUseV2()
                ? new HashSet<>(vendorRepository.getRequiredPurposesConsent())
                : new HashSet<>(requiredPurposes);
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public void enableAllConsentPurposesExceptEssentials() {
        enabledPurposes = configurationRepository.shouldUseV2()
                ? new HashSet<>(vendorRepository.getRequiredPurposesConsent())
                : new HashSet<>(requiredPurposes);
        enabledPurposes = consentRepository.removeEssentialPurposes(new HashSet<>(enabledPurposes));
        disabledPurposes = new HashSet<>();
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public void disableAllConsentPurposesExceptEssentials() {
        enabledPurposes = new HashSet<>();
        disabledPurposes = configurationRepository.shouldUseV2()
                ? new HashSet<>(vendorRepository.getRequiredPurposesConsent())
                : new HashSet<>(requiredPurposes);
        disabledPurposes = consentRepository.removeEssentialPurposes(new HashSet<>(disabledPurposes));
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public void mixAllConsentPurposes() {
        enabledPurposes = new HashSet<>();
        disabledPurposes = new HashSet<>();
    }

    /**
     * When the token defines no legitimate purposes, every one starts enabled. Otherwise each
     * purpose follows the token: with legitimate interest purposes {P, Q} and the token disabling
     * {Q}, the result is enabled {P} and disabled {Q}.
     */
    private void initLegitimatePurposeSets() {
        if(consentRepository.getConsentToken().noLegitimatePurposesDefined()){
            enabledLegitimatePurposes = new HashSet<>(requiredPurposesLegInt);
            disabledLegitimatePurposes = new HashSet<>();
        } else {
            enabledLegitimatePurposes = new HashSet<>();
            disabledLegitimatePurposes = new HashSet<>();

            Set<Purpose> disabledLegitimatePurposesFromToken = new HashSet<>(
                    consentRepository.getConsentToken().getDisabledLegitimatePurposes().values());

            for(Purpose purpose : requiredPurposesLegInt){
                if(disabledLegitimatePurposesFromToken.contains(purpose)){
                    disabledLegitimatePurposes.add(purpose);
                } else {
                    enabledLegitimatePurposes.add(purpose);
                }
            }
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public void enableAllLegitimatePurposes() {
        if(configurationRepository.shouldUseV2()) {
            enabledLegitimatePurposes = new HashSet<>(requiredPurposesLegInt);
            disabledLegitimatePurposes = new HashSet<>();
        } else{
            enabledLegitimatePurposes = new HashSet<>();
            disabledLegitimatePurposes = new HashSet<>();
        }
    }

    /**
     * Under V2 every legitimate interest purpose is disabled; without V2 both sets are emptied, as
     * in enableAllLegitimatePurposes.
     */
    public void disableAllLegitimatePurposes(){
        if(configurationRepository.shouldUseV2()) {
            enabledLegitimatePurposes = new HashSet<>();
            disabledLegitimatePurposes = new HashSet<>(requiredPurposesLegInt);
        } else{
            enabledLegitimatePurposes = new HashSet<>();
            disabledLegitimatePurposes = new HashSet<>();
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public void enableAllVendorUnselected() {
        HashSet<Vendor> vendors = new HashSet<>(requiredVendorsConsent);
        vendors.removeAll(vendorsInfoProvider.getDisabledVendors());
        vendorsInfoProvider.getEnabledVendors().addAll(vendors);
    }

    @VisibleForTesting
    public void disableAllVendorUnselected() {
        HashSet<Vendor> vendors = new HashSet<>(requiredVendorsConsent);
        vendors.removeAll(vendorsInfoProvider.getEnabledVendors());
        vendorsInfoProvider.getDisabledVendors().addAll(vendors);
    }

    /**
     * Clears every leg-int refusal, then enables each required consent vendor that lists at least
     * one legitimate interest purpose id.
     */
    public void enableAllVendorLegInt() {
        vendorsInfoProvider.getDisabledLegIntVendors().clear();
        for (Vendor vendor : requiredVendorsConsent) {
            if (!vendor.getLegIntPurposeIds().isEmpty()) {
                vendorsInfoProvider.getEnabledLegIntVendors().add(vendor);
            }
        }
    }

    /**
     * Adds to the disabled set only and leaves the enabled set untouched; enableVendor below does
     * the reverse.
     */
    public void disableVendor(Vendor vendor) {
        vendorsInfoProvider.getDisabledVendors().add(vendor);
    }

    public void enableVendor(Vendor vendor) {
        vendorsInfoProvider.getEnabledVendors().add(vendor);
    }

    public void setHasScrolledToTheBottom(boolean hasScrolledToTheBottom) {
        this.hasScrolledToTheBottom = hasScrolledToTheBottom;
    }

    public boolean getDisableButtonsUntilScroll() {
        return disableButtonsUntilScroll;
    }

    public String getScrollIndicatorText() {
        return languagesHelper.getTranslation("disable_buttons_until_scroll_indicator").toUpperCase();
    }

    public int getThemeColor() {
        return themeColor;
    }

    public GradientDrawable getHighlightBackground() {
        return highlightBackground;
    }

    public GradientDrawable getRegularBackground() {
        return regularBackground;
    }

    public int getHighlightTextColor() {
        return highlightTextColor;
    }

    public int getRegularTextColor() {
        return regularTextColor;
    }

    public int getLinkColor() {
        return linkColor;
    }

    public boolean getIsLinkColorSet() {
        return isLinkColorSet;
    }

    /**
     * Parses the configured string with Color.parseColor, which throws IllegalArgumentException on
     * an unparseable value; a null value falls back to Color.alpha(1).
     */
    public int calculateHighlightBackgroundColor(AppConfiguration.Theme theme) {
        String backgroundColor = theme.getButtonsThemeConfig().getHighlight().getBackgroundColor();
        return backgroundColor != null ? Color.parseColor(backgroundColor) : Color.alpha(1);
    }

    /**
     * A missing highlight text color defaults to "#000000", which is black.
     */
    public int calculateHighlightTextColor(AppConfiguration.Theme theme) {
        AppConfiguration.Theme.ButtonsThemeConfig.ButtonTheme highlightColors =
                theme.getButtonsThemeConfig().getHighlight();
        String textColor = highlightColors.getTextColor() != null ? highlightColors.getTextColor() : "#000000";
        return Color.parseColor(textColor);
    }

    /**
     * Maps the switch codes to disable, unset or enable; the UI action event is fired after every
     * call, even for an unknown status that changes nothing.
     */
    public void onPurposeSwitchToggled(Purpose purpose, int status) {
        switch (status) {
            case 0:
                onDisablePurposeClicked(purpose);
                break;

            case 1:
                unsetPurposeState(purpose);
                break;

            case 2:
                onEnablePurposeClicked(purpose);
                break;

            default:
                break;
        }
        onPurposeSwitchWasToggled();
    }

    /**
     * Changes only the consent side, whatever the purpose declares; setting it to unset fires no
     * click event.
     */
    public void onPurposeConsentChanged(Purpose purpose, int consentState) {
        switch (consentState) {
            case 2:
                enablePurpose(purpose);
                triggerEvent(new PreferencesClickPurposeAgreeEvent(purpose.getId()));
                break;

            case 0:
                disablePurpose(purpose);
                triggerEvent(new PreferencesClickPurposeDisagreeEvent(purpose.getId()));
                break;

            case 1:
                unsetPurpose(purpose);
                break;

            default:
                break;
        }
    }

    /**
     * Only 0 and 2 are handled, so an unset value of 1 leaves the legitimate interest state
     * unchanged and fires no event.
     */
    public void onPurposeLegIntChanged(Purpose purpose, int consentState) {
        switch (consentState) {
            case 2:
                enableLegitimatePurpose(purpose);
                triggerEvent(new PreferencesClickPurposeAgreeEvent(purpose.getId()));
                break;
            case 0:
                disableLegitimatePurpose(purpose);
                triggerEvent(new PreferencesClickPurposeDisagreeEvent(purpose.getId()));
                break;
            default:
                break;
        }
    }

    /**
     * Notifies the SDK's API events repository that a purpose changed; a not-ready SDK is printed
     * and ignored.
     */
    protected void onPurposeSwitchWasToggled() {
        try {
            Didomi.getInstance().getApiEventsRepository().triggerUIActionPurposeChangedEvent();
        } catch (DidomiNotReadyException e) {
            e.printStackTrace();
        }
    }

    public void unsetPurpose(Purpose purpose) {
        enabledPurposes.remove(purpose);
        disabledPurposes.remove(purpose);
    }

    public void enablePurpose(Purpose purpose) {
        enabledPurposes.add(purpose);
        disabledPurposes.remove(purpose);
    }

    public void disablePurpose(Purpose purpose) {
        enabledPurposes.remove(purpose);
        disabledPurposes.add(purpose);
    }

    /**
     * Does nothing without V2 or for a purpose outside requiredPurposesLegInt, so the sets only
     * ever hold legitimate interest purposes; disableLegitimatePurpose has the same guard.
     */
    public void enableLegitimatePurpose(Purpose purpose){
        if(configurationRepository.shouldUseV2() && isLegitimatePurpose(purpose)) {
            enabledLegitimatePurposes.add(purpose);
            disabledLegitimatePurposes.remove(purpose);
        }
    }

    public void disableLegitimatePurpose(Purpose purpose){
        if(configurationRepository.shouldUseV2() && isLegitimatePurpose(purpose)) {
            enabledLegitimatePurposes.remove(purpose);
            disabledLegitimatePurposes.add(purpose);
        }
    }

    public boolean isLegitimatePurpose(Purpose purpose){
        return requiredPurposesLegInt.contains(purpose);
    }

    public boolean isLegitimatePurposeEnabled(Purpose purpose){
        return enabledLegitimatePurposes.contains(purpose);
    }

    /**
     * Builds the translated label, a space, then the names joined by ", ", and bolds everything
     * after the label. Example: "Also: " has length 6; adding "Alpha, Beta" gives clickable spans
     * [6,11) and [13,17) and bold over [6,17).
     */
    public Spannable getAdditionalDataProcessingText(@Nullable ClickableDataProcessingCallback callback) {
        StringBuilder builder = new StringBuilder(
                languagesHelper.getTranslation("list_of_additional_data_processing_on_purposes")
        ).append(" ");

        // Recorded before any name is added so that the bold span starts right after the label and
        // its trailing space.
        int separatorIndex = builder.length();

        Set<DataProcessing> additionalDataProcessingSet = vendorRepository.getRequiredAdditionalDataProcessing();
        Map<DataProcessing, String> dpTranslations = getDataProcessingTranslations(additionalDataProcessingSet);
        List<DataProcessing> additionalDataProcessingList = getSortedDataProcessingList(additionalDataProcessingSet, dpTranslations);


        Spannable returnValue = buildClickableDataProcessingText(builder, additionalDataProcessingList, dpTranslations, callback);

        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        returnValue.setSpan(boldSpan, separatorIndex, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return returnValue;
    }

    @NotNull
    protected Map<DataProcessing, String> getDataProcessingTranslations(Collection<DataProcessing> dataProcessingCollection) {
        Map<DataProcessing, String> dpTranslations = new HashMap<>();
        for (DataProcessing dataProcessing : dataProcessingCollection){
            dpTranslations.put(dataProcessing, languagesHelper.getTranslation(dataProcessing.getTranslationKeyForName()));
        }
        return dpTranslations;
    }

    @NotNull
    protected List<DataProcessing> getSortedDataProcessingList(Set<DataProcessing> dataProcessingSet,final Map<DataProcessing, String> dpTranslations) {
        List<DataProcessing> dataProcessingList = new ArrayList<>(dataProcessingSet);
        Collections.sort(dataProcessingList, (dp1, dp2) -> compareByTranslation(dpTranslations, dp1, dp2));
        return dataProcessingList;
    }

    @NotNull
    private Spannable buildClickableDataProcessingText(StringBuilder builder, List<DataProcessing> dataProcessingList, Map<DataProcessing, String> dpTranslations, @Nullable ClickableDataProcessingCallback callback) {
        boolean first = true;
        Map<ClickableSpan, Point> spans = new HashMap<>();
        for (DataProcessing dataProcessing : dataProcessingList) {
            // Add separator
            if (first) {
                first = false;
            } else {
                builder.append(", ");
            }
            String addDpUnclickableTranslation = dpTranslations.get(dataProcessing);
            // Start offset of this name, recorded after the separator so the clickable span covers
            // the name only.
            int textStart = builder.length();
            // Append text
            builder.append(addDpUnclickableTranslation);

            // Without a callback the names are added as plain text and no spans are created.
            if(callback != null) {
                // Save a clickable span attached to this text
                spans.put(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        callback.additionalDataProcessingClicked(dataProcessing);
                    }
                }, new Point(textStart, builder.length()));
            }
        }

        // Create the content with the applied clickable spans
        Spannable returnValue = new SpannableString(builder.toString());
        // Spans are applied only after the whole string is built, because the SpannableString's
        // text is fixed once created.
        for(Map.Entry<ClickableSpan, Point> entry : spans.entrySet()) {
            Point value = entry.getValue();
            returnValue.setSpan(entry.getKey(), value.x, value.y, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return returnValue;
    }

    public boolean getShowWhenConsentIsMissing() {
        return configurationRepository.getAppConfiguration().getPreferences().getShowWhenConsentIsMissing();
    }

    public boolean getCanCloseWhenConsentIsMissing() {
        return configurationRepository.getAppConfiguration().getPreferences().getCanCloseWhenConsentIsMissing();
    }

    public String getTitle() {
        return PreferencesTitleUtil.getPreferencesTitle(configurationRepository, languagesHelper);
    }

    /**
     * True only when the configuration asks to disable buttons until scrolling, the user has not
     * reached the bottom, and no choices have been made yet.
     */
    public Boolean shouldSuggestScrolling() {
        return getDisableButtonsUntilScroll() &&
                !hasScrolledToTheBottom &&
                !enabledPlusDisabledEqualRequired() &&
                noPurposeIsDefined();
    }

    /**
     * Counts legitimate interest too, so under V2 a purpose enabled only for legitimate interest
     * makes this true.
     */
    public boolean isAnyPurposeEnabled() {
        return enabledPurposes.size() != 0
                || (enabledLegitimatePurposes.size() != 0);
    }

    /**
     * Takes the caller's sets by reference; later enable, disable and unset calls change those
     * same set objects.
     */
    public void updatePurposesStatus(@NonNull Set<Purpose> enabledPurposes, @NonNull Set<Purpose> disabledPurposes,
                                     @NonNull Set<Purpose> enabledLegitimatePurposes,
                                     @NonNull Set<Purpose> disabledLegitimatePurposes) {
        this.enabledPurposes = enabledPurposes;
        this.disabledPurposes = disabledPurposes;
        this.enabledLegitimatePurposes = enabledLegitimatePurposes;
        this.disabledLegitimatePurposes = disabledLegitimatePurposes;
    }

    /**
     * If everything is disabled, vendors without a choice are disabled; else if anything is
     * enabled they are enabled; else vendors are left unchanged. Leg-int vendors without a choice
     * are always enabled. Both exceptions are printed and swallowed.
     */
    public void updateVendorsAndSaveConsent() {
        try {
            if (areAllPurposesDisabled()) {
                disableAllVendorUnselected();
            } else if (isAnyPurposeEnabled()) {
                enableAllVendorUnselected();
            }
            enableAllVendorLegIntUnselected();
            saveConsent();
        } catch (DidomiNotReadyException exception) {
            exception.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Compares counts only: the required purposes minus essential ones against the number of
     * enabled purposes.
     */
    public boolean areAllPurposesConsentEnabled() {
        return consentRepository.removeEssentialPurposes(new HashSet<>(requiredPurposes)).size() == enabledPurposes.size();
    }

    /**
     * Without V2 both legitimate interest sets are empty, so the second comparison is 0 == 0 and
     * only the consent side decides.
     */
    public boolean areAllPurposesDisabled() {
        return requiredPurposes.size() == disabledPurposes.size()
                && requiredPurposesLegInt.size() == disabledLegitimatePurposes.size();
    }

    @VisibleForTesting
    public void saveConsent() throws DidomiNotReadyException {
        Didomi.getInstance().setUserStatusFromObjects(
                getEnabledPurposes(),
                getDisabledPurposes(),
                getEnabledLegitimatePurposes(),
                getDisabledLegitimatePurposes(),
                getEnabledVendorsConsent(),
                getDisabledVendorsConsent(),
                getEnabledVendorsLegInt(),
                getDisabledVendorsLegInt()
        );
    }

    /**
     * Asks the SDK for each vendor's stored status; an unknown status (null) or a not-ready SDK
     * leaves that vendor unchanged.
     */
    public void loadEnabledVendors() {
        for (Vendor vendor : requiredVendorsConsent) {
            Boolean state = null;
            try {
                state = Didomi.getInstance().getUserConsentStatusForVendor(vendor.getId());
            } catch (DidomiNotReadyException exception) {
                exception.printStackTrace();
            }
            if (state != null) {
                if (state) {
                    enableVendor(vendor);
                } else {
                    disableVendor(vendor);
                }
            }
        }
    }

    public void triggerEvent(Event event) {
        eventsRepository.triggerEvent(event);
    }

    /**
     * Essential purposes count as decided. Example under V2: 5 consent purposes, 1 essential, 2
     * enabled and 2 disabled gives 2 + 2 + 1 == 5, and the legitimate interest counts must match
     * as well.
     */
    public boolean enabledPlusDisabledEqualRequired() {
        return configurationRepository.shouldUseV2()
                ? ((getEnabledPurposes().size() + getDisabledPurposes().size() + consentRepository.getRequiredEssentialPurposesIds().size()
                == requiredPurposesConsent.size())
                && (getEnabledLegitimatePurposes().size() + getDisabledLegitimatePurposes().size()
                == requiredPurposesLegInt.size()))

                : getEnabledPurposes().size() + getDisabledPurposes().size() + consentRepository.getRequiredEssentialPurposesIds().size()
                == requiredPurposes.size();
    }

    /**
     * Under V2, legitimate interest purposes that are all enabled still count as undefined,
     * because that is the default set up by initLegitimatePurposeSets.
     */
    public boolean noPurposeIsDefined() {
        return configurationRepository.shouldUseV2()
                ? ((getEnabledPurposes().size() == 0
                && getDisabledPurposes().size() == 0)
                && (getEnabledLegitimatePurposes().size() == 0
                || getEnabledLegitimatePurposes().size() == requiredPurposesLegInt.size())
                && getDisabledLegitimatePurposes().size() == 0)

                : getEnabledPurposes().size() == 0
                && getDisabledPurposes().size() == 0;
    }

    // Didomi Buttons Actions

    public void onAgreeAllButtonClicked() {
        try {
            enableAllVendorUnselected();
            enableAllVendorLegIntUnselected();
            enableAllConsentPurposes();
            enableAllLegitimatePurposes();
            saveConsent();
            triggerEvent(new PreferencesClickAgreeToAllEvent());
            hideNoticeSafely();
            hidePreferencesSafely();
        } catch (DidomiNotReadyException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Same order as onAgreeAllButtonClicked, with explicit vendor choices kept because only
     * vendors without a choice are disabled.
     */
    public void onDisagreeAllButtonClicked() {
        try {
            disableAllVendorUnselected();
            disableAllVendorLegIntUnselected();
            disableAllConsentPurposes();
            disableAllLegitimatePurposes();
            saveConsent();
            triggerEvent(new PreferencesClickDisagreeToAllEvent());
            hideNoticeSafely();
            hidePreferencesSafely();
        } catch (DidomiNotReadyException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The event and the hiding always run, because updateVendorsAndSaveConsent swallows its own
     * failures.
     */
    public void onSaveButtonClicked() {
        updateVendorsAndSaveConsent();
        triggerEvent(new PreferencesClickSaveChoicesEvent());
        hideNoticeSafely();
        hidePreferencesSafely();
    }

    public void onDismissButtonClicked() {
        hidePreferencesSafely();
    }

    public ContextHelper getContextHelper() {
        return contextHelper;
    }

    /**
     * Replaces the required purposes and reloads consent choices from the token, discarding
     * unsaved consent changes; the legitimate interest sets are left as they are.
     */
    public List<Purpose> preparePurposesForPresentation(final Context context, Set<Purpose> requiredPurposes) {
        this.requiredPurposes = requiredPurposes;
        this.enabledPurposes = filterRequiredPurposes(consentRepository.getConsentToken().getEnabledPurposes().values());
        this.disabledPurposes = filterRequiredPurposes(consentRepository.getConsentToken().getDisabledPurposes().values());
        return preparePurposesForPresentation(context);
    }

    /**
     * Returns a new list, so callers can reorder it without touching requiredPurposes.
     */
    public List<Purpose> preparePurposesForPresentation(final Context context) {
        final List<PurposeCategory> purposeCategories = getPurposeCategories();
        final List<Purpose> purposes = new ArrayList<>(requiredPurposes);

        // The name sort runs first; Collections.sort is stable, so the category sort below keeps
        // purposes of the same category in name order.
        Collections.sort(purposes, new DataProcessingNameComparator(languagesHelper));

        if (purposeCategories != null && purposeCategories.size() != 0) {
            Collections.sort(purposes, new PurposeCategoryComparator(purposeCategories));
            // Reset before reassigning, so icon room is needed only if a current category has an
            // icon.
            shouldAddRoomForIcon = false;
            for (Purpose purpose : purposes) {
                // Every category is tried against every purpose, so the work grows with purposes
                // times categories.
                for (int i = 0; i < purposeCategories.size(); i++) {
                    final PurposeCategory category = purposeCategories.get(i);
                    assignPurposeCategory(purpose, category, context, contextHelper);
                }
            }
        }

        return purposes;
    }

    /**
     * A separator is shown only when the purpose has both a consent switch and a legitimate
     * interest switch.
     */
    public boolean shouldDisplaySwitchesSeparator(Purpose purpose){
        return shouldHandleConsentState(purpose) && shouldHandleLegitimateInterestState(purpose);
    }

    /**
     * @return true if {@link ConfigurationRepository#shouldUseV2()} is true.
     * @see ConfigurationRepository#shouldUseV2()
     */
    public boolean shouldUseV2() {
        return configurationRepository.shouldUseV2();
    }

    /**
     * @return True if this additional data processing section should be displayed or not.
     */
    public boolean shouldShowAdditionalDataProcessing() {
        return configurationRepository.shouldUseV2()
                && vendorRepository.getRequiredAdditionalDataProcessing().size() > 0;
    }

    /**
     * @return true if Didomi's logo should be hidden.
     */
    public boolean shouldHideDidomiLogo() {
        return configurationRepository.getAppConfiguration().getApp().shouldHideDidomiLogo();
    }

    /**
     * Without V2 every purpose is handled as consent; under V2 only those declaring consent.
     */
    public boolean shouldHandleConsentState(Purpose purpose) {
        return !shouldUseV2() || purpose.isConsent();
    }

    /**
     * Never true without V2, which keeps legitimate interest logic off in that mode.
     */
    public boolean shouldHandleLegitimateInterestState(Purpose purpose) {
        return shouldUseV2() && purpose.isLegitimateInterest();
    }

    /**
     * Implemented by the view to react when a name in the additional data processing text is
     * tapped.
     */
    public interface ClickableDataProcessingCallback {
        void additionalDataProcessingClicked(final DataProcessing dp);
    }

    /**
     * Compares the pre-computed translations; both items must be keys of dpTranslations.
     */
    private static int compareByTranslation(final Map<DataProcessing, String> dpTranslations,
                                            final DataProcessing dp1, final DataProcessing dp2) {
        return dpTranslations.get(dp1).compareTo(dpTranslations.get(dp2));
    }
}
