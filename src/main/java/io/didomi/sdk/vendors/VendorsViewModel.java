/*
 * Backs the vendors list and vendor detail screens. The constructor copies and sorts the required
 * vendors once. Every switch change ends in update, which moves a vendor between the enabled and
 * disabled sets of the shared provider, one pair for consent and one for legitimate interest. The
 * detail's switch states live in LiveData, seeded by initializeSelectedVendorStates under the
 * initializing flag. Texts come from the app configuration through the languages helper, and
 * highlight colors fall back to the theme's own colors when not set.
 */
package io.didomi.sdk.vendors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.LanguagesHelper;
import io.didomi.sdk.Log;
import io.didomi.sdk.Purpose;
import io.didomi.sdk.Vendor;
import io.didomi.sdk.VendorRepository;
import io.didomi.sdk.common.ButtonThemeHelper;
import io.didomi.sdk.config.AppConfiguration;
import io.didomi.sdk.config.ConfigurationRepository;
import io.didomi.sdk.events.Event;
import io.didomi.sdk.events.EventsRepository;
import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.switchlibrary.RMTristateSwitch;
import io.didomi.sdk.utils.ItemsListUtil;
import io.didomi.sdk.utils.PreferencesTitleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The vendors screen: the required vendors in name order, the user's pending choice for each (kept
 * in VendorsInfoProvider until the purposes screen saves), and the vendor selected for its detail.
 */
public class VendorsViewModel extends ViewModel {

    protected ConfigurationRepository configurationRepository;
    protected VendorRepository vendorRepository;
    protected LanguagesHelper languagesHelper;
    /**
     * This is the process-wide provider, so choices made here are seen by other screens. The sets
     * are fetched from it on each use, so a reset there takes effect here at once.
     */
    protected VendorsInfoProvider vendorsInfoProvider = VendorsInfoProvider.Companion.getInstance();
    protected MutableLiveData<Vendor> selectedVendor = new MutableLiveData<>();
    private final EventsRepository eventsRepository;
    private final MutableLiveData<Integer> selectedVendorConsentState = new MutableLiveData<>();
    private final MutableLiveData<Integer> selectedVendorLegIntState = new MutableLiveData<>();
    /**
     * Starts false, so hasLoadedVendorDeviceStorageDisclosures reads false until
     * loadVendorDeviceStorageDisclosures runs.
     */
    private final MutableLiveData<Boolean> selectedVendorDeviceStorageDisclosuresLoaded = new MutableLiveData<>(false);
    private final List<Vendor> requiredVendors;
    /**
     * True only while initializeSelectedVendorStates writes the two states. setValue notifies
     * active observers synchronously, so an observer can read this flag to tell a seed from a user
     * change.
     */
    private boolean initializingVendorData;

    public VendorsViewModel(ConfigurationRepository configurationRepository, EventsRepository eventsRepository,
                            VendorRepository vendorRepository, LanguagesHelper languagesHelper) {
        this.configurationRepository = configurationRepository;
        this.eventsRepository = eventsRepository;
        this.vendorRepository = vendorRepository;
        this.languagesHelper = languagesHelper;
        // The sort works on this copy, never on the repository's collection; vendors the
        // repository gains later are not seen by this model.
        requiredVendors = new ArrayList<>(vendorRepository.getAllRequiredVendors());
        // The comparison is case-insensitive, so "alpha" sorts before "Beta". Each required vendor
        // needs a non-null name, or the comparison throws.
        Collections.sort(requiredVendors, (first, second) -> first.getName().compareToIgnoreCase(second.getName()));
    }

    private AppConfiguration.Preferences.Content content() {
        return configurationRepository.getAppConfiguration().getPreferences().getContent();
    }

    private AppConfiguration.Theme theme() {
        return configurationRepository.getAppConfiguration().getTheme();
    }

    private String customText(Map<String, String> texts) {
        return texts == null ? "" : languagesHelper.getCustomTranslationWithDefault(texts, "");
    }

    public LiveData<Vendor> getSelectedVendor() {
        return selectedVendor;
    }

    public void setSelectedVendor(Vendor vendor) {
        selectedVendor.setValue(vendor);
    }

    /**
     * Sets the detail's switch states from the pending choice, without the observers acting on it.
     */
    public void initializeSelectedVendorStates(Vendor vendor) {
        initializingVendorData = true;
        // Consent reuses the list's three-way status, so a vendor with no choice yet shows the
        // middle position.
        selectedVendorConsentState.setValue(getVendorSwitchStatus(vendor));
        // Legitimate interest has two positions here: only a vendor in the disabled set shows
        // left, and any other vendor, including one never chosen, shows right.
        selectedVendorLegIntState.setValue(vendorsInfoProvider.getDisabledLegIntVendors().contains(vendor) ? RMTristateSwitch.STATE_LEFT : RMTristateSwitch.STATE_RIGHT);
        initializingVendorData = false;
    }

    public LiveData<Integer> getSelectedVendorConsentState() {
        return selectedVendorConsentState;
    }

    public LiveData<Integer> getSelectedVendorLegIntState() {
        return selectedVendorLegIntState;
    }

    public void setSelectedVendorConsentState(int state) {
        selectedVendorConsentState.setValue(state);
    }

    public void setSelectedVendorLegIntState(int state) {
        selectedVendorLegIntState.setValue(state);
    }

    public boolean isInitializingVendorData() {
        return initializingVendorData;
    }

    /**
     * Returns the sorted list itself, not a copy, so callers must not modify it.
     */
    public List<Vendor> getAllRequiredVendors() {
        return requiredVendors;
    }

    /**
     * Enabled is checked first, so a vendor in both sets would read right; a vendor in neither
     * reads middle.
     */
    public int getVendorSwitchStatus(Vendor vendor) {
        if (vendorsInfoProvider.getEnabledVendors().contains(vendor)) return RMTristateSwitch.STATE_RIGHT;
        if (vendorsInfoProvider.getDisabledVendors().contains(vendor)) return RMTristateSwitch.STATE_LEFT;
        return RMTristateSwitch.STATE_MIDDLE;
    }

    /**
     * False only when shouldUseV2 is true and the vendor has neither consent nor legitimate
     * interest purposes; without v2 it is always true.
     */
    public boolean shouldHandleState(Vendor vendor) {
        return shouldHandleConsentState(vendor) || shouldHandleLegitimateInterestState(vendor);
    }

    /**
     * Without v2 every vendor gets a consent switch; with v2 only a vendor with consent purpose
     * ids does.
     */
    public boolean shouldHandleConsentState(Vendor vendor) {
        return !configurationRepository.shouldUseV2() || !vendor.getPurposeIds().isEmpty();
    }

    /**
     * Legitimate interest needs both v2 and a non-empty legitimate interest purpose list.
     */
    public boolean shouldHandleLegitimateInterestState(Vendor vendor) {
        return configurationRepository.shouldUseV2() && !vendor.getLegIntPurposeIds().isEmpty();
    }

    public boolean shouldHandleAllVendorsState() {
        return !requiredVendors.isEmpty();
    }

    /**
     * Only the consent sets are checked. With no required vendors containsAll is true, so both
     * this and allVendorsDisabled are true; shouldHandleAllVendorsState reports that case.
     */
    public boolean allVendorsEnabled() {
        return vendorsInfoProvider.getEnabledVendors().containsAll(requiredVendors);
    }

    public boolean allVendorsDisabled() {
        return vendorsInfoProvider.getDisabledVendors().containsAll(requiredVendors);
    }

    /**
     * Each vendor goes through onGlobalVendorSwitchChanged, so it only gets the switches it
     * handles; the middle state removes it from both sets of each pair.
     */
    public void updateAllVendors(int state) {
        for (Vendor vendor : requiredVendors) {
            onGlobalVendorSwitchChanged(vendor, state);
        }
    }

    /**
     * A bulk toggle sends the same vendor changed event as a single switch.
     */
    public void onBulkVendorSwitchWasToggled(int state) {
        onVendorSwitchWasToggled();
    }

    /**
     * If the SDK singleton is not ready, the exception is logged and the event dropped; the toggle
     * itself goes on.
     */
    public void onVendorSwitchWasToggled() {
        try {
            Didomi.getInstance().getApiEventsRepository().triggerUIActionVendorChangedEvent();
        } catch (DidomiNotReadyException e) {
            Log.e("Unable to send the vendor changed event", e);
        }
    }

    /**
     * One state drives both kinds, so under v2 a vendor with consent and legitimate interest
     * purposes has both pairs of sets updated.
     */
    public void onGlobalVendorSwitchChanged(Vendor vendor, int state) {
        if (shouldHandleConsentState(vendor)) handleVendorConsentSwitchChanged(vendor, state);
        if (shouldHandleLegitimateInterestState(vendor)) handleVendorLegIntSwitchChanged(vendor, state);
    }

    public void handleVendorConsentSwitchChanged(Vendor vendor, int state) {
        update(vendor, state, vendorsInfoProvider.getEnabledVendors(), vendorsInfoProvider.getDisabledVendors());
    }

    public void handleVendorLegIntSwitchChanged(Vendor vendor, int state) {
        update(vendor, state, vendorsInfoProvider.getEnabledLegIntVendors(), vendorsInfoProvider.getDisabledLegIntVendors());
    }

    /**
     * Removing the vendor from both sets first keeps it in at most one. For example, an enabled
     * vendor set left moves to disabled; set to middle, or to any state other than right and left,
     * it ends up in neither.
     */
    private static void update(Vendor vendor, int state, Set<Vendor> enabled, Set<Vendor> disabled) {
        enabled.remove(vendor);
        disabled.remove(vendor);
        if (state == RMTristateSwitch.STATE_RIGHT) enabled.add(vendor);
        else if (state == RMTristateSwitch.STATE_LEFT) disabled.add(vendor);
    }

    public void triggerEvent(Event event) {
        eventsRepository.triggerEvent(event);
    }

    public CharSequence getText() {
        return customText(content().getTextVendors());
    }

    public CharSequence getSubText() {
        return customText(content().getSubTextVendors());
    }

    public CharSequence getAllVendorsText() {
        return languagesHelper.getCustomTranslationWithDefault(content().getBulkActionOnVendorsLabel(), "bulk_action_on_vendors");
    }

    public CharSequence getTitle() {
        return languagesHelper.getCustomTranslationWithDefault(content().getOurPartnersLabel(), "our_partners_title");
    }

    public String getAppTitle() {
        return PreferencesTitleUtil.getPreferencesTitle(configurationRepository, languagesHelper);
    }

    public CharSequence getSaveButtonLabel() {
        return languagesHelper.getCustomTranslationWithDefault(content().getSave(), "save_11a80ec3");
    }

    /**
     * The background uses the buttons highlight color, or the main theme color when that is null.
     * Color.parseColor throws IllegalArgumentException on a string it cannot parse, such as
     * "#12345".
     */
    public Drawable getHighlightBackground() {
        String color = theme().getButtonsThemeConfig().getHighlight().getBackgroundColor();
        return ButtonThemeHelper.calculateHighlightBackground(theme(), Color.parseColor(color != null ? color : theme().getColor()));
    }

    public int getHighlightTextColor() {
        String color = theme().getButtonsThemeConfig().getHighlight().getTextColor();
        // Uses the same fallback with the theme's text-on-color. For example, a null highlight
        // text color and textOnColor "#FFFFFF" give opaque white, 0xFFFFFFFF.
        return Color.parseColor(color != null ? color : theme().getTextOnColor());
    }

    public int getThemeColor() {
        return ButtonThemeHelper.calculateThemeColor(theme());
    }

    public boolean shouldHideDidomiLogo() {
        return configurationRepository.getAppConfiguration().getApp().shouldHideDidomiLogo();
    }

    /**
     * The vendor's name, followed by the IAB tag when it is an IAB vendor.
     */
    public CharSequence getVendorNameWithTag(Context context, Vendor vendor, Bitmap spacer, Bitmap tag) {
        SpannableStringBuilder name = new SpannableStringBuilder(vendor.getName());
        if (vendor.isIABVendor()) {
            // Two spaces are appended and covered by image spans, the spacer over the first and
            // the tag over the second. For "Abcd", start is 4, the spacer spans 4 to 5 and the tag
            // spans 5 to 6.
            int start = name.length();
            name.append("  ");
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the image spans.
            name.setSpan(new ImageSpan(context, spacer), start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            name.setSpan(new ImageSpan(context, tag), start + 1, start + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return name;
    }

    public String getConsentDataProcessingTitle() {
        return languagesHelper.getTranslation("consent");
    }

    public String getLegitimateInterestDataProcessingTitle() {
        return languagesHelper.getTranslation("legitimate_interest");
    }

    public String getAdditionalDataProcessingTitle() {
        return languagesHelper.getTranslation("additional_data_processing");
    }

    public String getEssentialPurposesTitle() {
        return languagesHelper.getTranslation("essential_purpose_label");
    }

    public String getCookieSectionTitle() {
        return languagesHelper.getTranslation("device_storage");
    }

    /**
     * How long the vendor's cookies last, or that it uses other storage too.
     */
    public String getCookieDisclaimer(Vendor vendor) {
        HashMap<String, String> params = new HashMap<>();
        // The max age fills {maxAge} for either text; a null max age becomes the string "null"
        // through String.valueOf.
        params.put("{maxAge}", String.valueOf(vendor.getCookieMaxAgeSeconds()));
        // Non-cookie access wins: a vendor with a max age and other access gets the other-access
        // text.
        return languagesHelper.getTranslatedText(vendor.getUsesNonCookieAccess() ? "vendor_storage_other_access" : "vendor_storage_max_age", params);
    }

    public String getPrivacyPolicyDisclaimer(Vendor vendor) {
        HashMap<String, String> params = new HashMap<>();
        // {url} is filled with the vendor's privacy policy URL as it is stored.
        params.put("{url}", vendor.getPrivacyPolicyUrl());
        return languagesHelper.getTranslatedText("external_link_description", params);
    }

    public String getEssentialPurposesListText(Vendor vendor) {
        return ItemsListUtil.dataProcessingsListToString(languagesHelper, vendorRepository.getEssentialPurposes(vendor));
    }

    public List<Purpose> getConsentPurposes(Vendor vendor) {
        // Ids are deduplicated into a set before the lookup, and the result is copied into a new
        // list the caller may change.
        return new ArrayList<>(vendorRepository.getPurposesByID(new HashSet<>(vendor.getPurposeIds())));
    }

    public List<Purpose> getLegIntPurposes(Vendor vendor) {
        return new ArrayList<>(vendorRepository.getPurposesByID(new HashSet<>(vendor.getLegIntPurposeIds())));
    }

    public boolean shouldShowAdditionalDataProcessing(Vendor vendor) {
        return !vendorRepository.getRequiredAdditionalDataProcessing(vendor).isEmpty();
    }

    public boolean shouldShowEssentialPurposes(Vendor vendor) {
        return !vendorRepository.getEssentialPurposes(vendor).isEmpty();
    }

    public boolean shouldDisplayCookieSection(Vendor vendor) {
        // Any one of a max age, non-cookie access or a non-empty disclosure list is enough to show
        // the section.
        return vendor.getCookieMaxAgeSeconds() != null || vendor.getUsesNonCookieAccess() || shouldDisplayDeviceStorageDisclosuresList(vendor);
    }

    public boolean shouldDisplayDeviceStorageDisclosuresList(Vendor vendor) {
        // A null disclosures object, a null list and an empty list all mean there is no list to
        // show.
        return vendor.getDeviceStorageDisclosures() != null && vendor.getDeviceStorageDisclosures().getDisclosures() != null
                && !vendor.getDeviceStorageDisclosures().getDisclosures().isEmpty();
    }

    public boolean hasLoadedVendorDeviceStorageDisclosures() {
        return Boolean.TRUE.equals(selectedVendorDeviceStorageDisclosuresLoaded.getValue());
    }

    /**
     * The disclosures come with the vendor list (TCF v1 has none to download).
     */
    public void loadVendorDeviceStorageDisclosures(Vendor vendor) {
        // setValue notifies active observers at once, so the detail can show the list without
        // waiting.
        selectedVendorDeviceStorageDisclosuresLoaded.setValue(true);
    }

    public LiveData<Boolean> getSelectedVendorDeviceStorageDisclosuresLoaded() {
        return selectedVendorDeviceStorageDisclosuresLoaded;
    }
}
