/*
 * Keeps the user's consent token in memory and in SharedPreferences and answers consent questions
 * from it. The constructor loads the stored token or creates a fresh one. setUserConsentStatus
 * changes the token and, only when something changed, writes its JSON and the TCF keys through
 * saveConsentToken. The status getters read the token, except that purposes listed as essential in
 * the app configuration count as enabled on the consent side; the vendor-and-purposes getters
 * combine a vendor's status with its purposes'.
 */
package io.didomi.sdk;

import android.content.SharedPreferences;

import io.didomi.sdk.TCF.TCFHelper;
import io.didomi.sdk.TCF.TCFRepository;
import io.didomi.sdk.config.AppConfiguration;
import io.didomi.sdk.config.ConfigurationRepository;
import io.didomi.sdk.config.IABConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The user's consent token: read from and saved to the preferences (as JSON under
 * "didomi_token"), with the IAB keys the TCF repository writes from it.
 */
public class ConsentRepository {

    static final String TOKEN_KEY = "didomi_token";

    private final SharedPreferences preferences;
    private final VendorRepository vendorRepository;
    private final ConfigurationRepository configurationRepository;
    private final ContextHelper contextHelper;
    private final TCFRepository tcfRepository;
    /**
     * Loaded once in the constructor, changed in place by setUserConsentStatus and replaced by
     * resetConsentToken; the status getters read this object, not the preferences.
     */
    private ConsentToken consentToken;

    public ConsentRepository(SharedPreferences preferences, VendorRepository vendorRepository,
                             ConfigurationRepository configurationRepository, ContextHelper contextHelper,
                             TCFRepository tcfRepository, LanguagesHelper languagesHelper) {
        this.preferences = preferences;
        this.vendorRepository = vendorRepository;
        this.configurationRepository = configurationRepository;
        this.contextHelper = contextHelper;
        this.tcfRepository = tcfRepository;
        // The token is read during construction, so the app configuration and the TCF version are
        // already used here.
        consentToken = readConsentToken();
    }

    private ConsentToken readConsentToken() {
        String json = preferences.getString(TOKEN_KEY, null);
        if (json != null) {
            try {
                ConsentToken token = ConsentToken.fromJSON(json, vendorRepository);
                Date ignoreBefore = configurationRepository.getAppConfiguration().getUser().getIgnoreConsentBefore();
                // A stored token updated before the configured cutoff is dropped. With the cutoff
                // a day after the token's update, a new empty token is returned; with no cutoff,
                // or an update on or after it, the stored one is kept.
                if (ignoreBefore == null || !token.getUpdated().before(ignoreBefore)) {
                    return token;
                }
            } catch (Exception e) {
                // Any exception while parsing or checking falls through to a new token, so a
                // corrupt entry does not block construction; the entry stays stored until the next
                // save overwrites it.
                Log.e("Unable to read the stored consent token", e);
            }
        }
        ConsentToken token = ConsentToken.create(contextHelper.getAdvertisingId());
        token.setTcfVersion(tcfRepository.getVersion());
        return token;
    }

    private void saveConsentToken() {
        try {
            preferences.edit().putString(TOKEN_KEY, consentToken.toJSON().toString()).apply();
        } catch (Exception e) {
            Log.e("Unable to save the consent token", e);
        }
        // Runs even when the JSON save failed, so the TCF keys can be written while the token
        // entry is not.
        IABConfiguration iab = configurationRepository.getIABConfiguration();
        AppConfiguration appConfiguration = configurationRepository.getAppConfiguration();
        tcfRepository.saveConsentInformation(preferences, iab.getMaxVendorId(), iab.getVendorListVersion(), consentToken,
                appConfiguration, iab, new ArrayList<>(), appConfiguration.getApp().getCountry());
    }

    public ConsentToken getConsentToken() {
        return consentToken;
    }

    public void resetConsentToken() {
        // Removes the stored token and the three IAB keys named below. The new in-memory token is
        // not saved until setUserConsentStatus reports a change.
        preferences.edit().remove(TOKEN_KEY).apply();
        TCFHelper.clearSharedPreferences(preferences, new String[]{
                "IABConsent_ConsentString", "IABConsent_ParsedPurposeConsents", "IABConsent_ParsedVendorConsents"});
        consentToken = ConsentToken.create(contextHelper.getAdvertisingId());
        consentToken.setTcfVersion(tcfRepository.getVersion());
    }

    /**
     * Stores the new status; saves the token and the IAB keys when it changed.
     */
    public boolean setUserConsentStatus(Set<Purpose> enabledPurposes, Set<Purpose> disabledPurposes,
                                        Set<Purpose> enabledLegIntPurposes, Set<Purpose> disabledLegIntPurposes,
                                        Set<Vendor> enabledVendors, Set<Vendor> disabledVendors,
                                        Set<Vendor> enabledLegIntVendors, Set<Vendor> disabledLegIntVendors) {
        boolean changed = consentToken.setUserConsentStatus(enabledPurposes, disabledPurposes, enabledLegIntPurposes,
                disabledLegIntPurposes, enabledVendors, disabledVendors, enabledLegIntVendors, disabledLegIntVendors);
        // The token decides whether anything changed; an unchanged status writes nothing.
        if (changed) {
            saveConsentToken();
        }
        return changed;
    }

    public boolean isEssentialPurpose(String purposeId) {
        return configurationRepository.getAppConfiguration().getApp().getEssentialPurposes().contains(purposeId);
    }

    /**
     * Returns a new set and leaves the input as it is; an input made only of essential purposes
     * gives an empty set.
     */
    public Set<Purpose> removeEssentialPurposes(Set<Purpose> purposes) {
        Set<Purpose> result = new HashSet<>();
        for (Purpose purpose : purposes) {
            if (!isEssentialPurpose(purpose.getId())) result.add(purpose);
        }
        return result;
    }

    /**
     * Keeps the vendors' required purpose ids that are also essential, in the order the vendor
     * repository yields them.
     */
    public Collection<String> getRequiredEssentialPurposesIds() {
        List<String> ids = new ArrayList<>();
        for (String id : vendorRepository.getRequiredPurposeIds()) {
            if (isEssentialPurpose(id)) ids.add(id);
        }
        return ids;
    }

    /**
     * The enabled purposes with the essential ones, which are always enabled.
     */
    public Set<String> getEnabledPurposeIds() {
        Set<String> ids = new HashSet<>(consentToken.getEnabledPurposeIds());
        // Essential ids are added even when the token holds them as disabled; the set drops ids
        // that are already enabled.
        ids.addAll(getRequiredEssentialPurposesIds());
        return ids;
    }

    public Collection<Purpose> getEnabledPurposes() {
        return vendorRepository.getPurposesByID(getEnabledPurposeIds());
    }

    public ConsentStatus getUserConsentStatusForPurpose(String purposeId) {
        // An essential purpose reads as ENABLE whatever the token says. Only the consent side does
        // this; the legitimate interest getters read the token as it is.
        return isEssentialPurpose(purposeId) ? ConsentStatus.ENABLE : consentToken.getPurposeStatusById(purposeId);
    }

    public ConsentStatus getUserConsentStatusForVendor(String vendorId) {
        return consentToken.getVendorStatusById(vendorId);
    }

    public ConsentStatus getUserConsentStatusForVendorAndRequiredPurposes(String vendorId) {
        Vendor vendor = vendorRepository.getVendor(vendorId);
        ConsentStatus status = getUserConsentStatusForVendor(vendorId);
        // An unknown vendor, or a vendor status of DISABLE or UNKNOWN, is returned without looking
        // at the purposes.
        if (vendor == null || status != ConsentStatus.ENABLE) return status;
        return combine(status, vendor.getPurposeIds(), false);
    }

    public ConsentStatus getUserLegitimateInterestStatusForPurpose(String purposeId) {
        return consentToken.getLegitimatePurposeStatusById(purposeId);
    }

    public ConsentStatus getUserLegitimateInterestStatusForVendor(String vendorId) {
        return consentToken.getLegIntVendorStatusById(vendorId);
    }

    public ConsentStatus getUserLegitimateInterestStatusForVendorAndRequiredPurposes(String vendorId) {
        Vendor vendor = vendorRepository.getVendor(vendorId);
        ConsentStatus status = getUserLegitimateInterestStatusForVendor(vendorId);
        if (vendor == null || status != ConsentStatus.ENABLE) return status;
        return combine(status, vendor.getLegIntPurposeIds(), true);
    }

    /**
     * ENABLE only when every purpose is enabled too; DISABLE when one is disabled.
     */
    private ConsentStatus combine(ConsentStatus vendorStatus, List<String> purposeIds, boolean legitimateInterest) {
        // Starts from the vendor's status and only lowers it. Purpose statuses ENABLE, UNKNOWN,
        // ENABLE give UNKNOWN; a DISABLE anywhere returns DISABLE at once; an empty list keeps the
        // vendor's status.
        ConsentStatus result = vendorStatus;
        for (String purposeId : purposeIds) {
            ConsentStatus purposeStatus = legitimateInterest ? getUserLegitimateInterestStatusForPurpose(purposeId) : getUserConsentStatusForPurpose(purposeId);
            if (purposeStatus == ConsentStatus.DISABLE) return ConsentStatus.DISABLE;
            if (purposeStatus == ConsentStatus.UNKNOWN) result = ConsentStatus.UNKNOWN;
        }
        return result;
    }

    /**
     * Essential purposes always count as having a status, and empty sets give true.
     */
    public boolean hasAllConsentStatus(Set<Purpose> purposes, Set<Vendor> vendors) {
        for (Purpose purpose : purposes) {
            if (getUserConsentStatusForPurpose(purpose.getId()) == ConsentStatus.UNKNOWN) return false;
        }
        for (Vendor vendor : vendors) {
            if (consentToken.getVendorStatus(vendor) == ConsentStatus.UNKNOWN) return false;
        }
        return true;
    }

    /**
     * Unlike hasAllConsentStatus, an essential purpose with no legitimate interest status in the
     * token makes this false.
     */
    public boolean hasAllLegitimateInterestStatus(Set<Purpose> purposes, Set<Vendor> vendors) {
        for (Purpose purpose : purposes) {
            if (getUserLegitimateInterestStatusForPurpose(purpose.getId()) == ConsentStatus.UNKNOWN) return false;
        }
        for (Vendor vendor : vendors) {
            if (consentToken.getLegIntVendorStatus(vendor) == ConsentStatus.UNKNOWN) return false;
        }
        return true;
    }

    public boolean hasAnyConsentStatus() {
        // True as soon as any of the token's eight enabled or disabled sets holds an entry.
        return !consentToken.getEnabledPurposes().isEmpty() || !consentToken.getDisabledPurposes().isEmpty()
                || !consentToken.getEnabledLegitimatePurposes().isEmpty() || !consentToken.getDisabledLegitimatePurposes().isEmpty()
                || !consentToken.getEnabledVendors().isEmpty() || !consentToken.getDisabledVendors().isEmpty()
                || !consentToken.getEnabledLegIntVendors().isEmpty() || !consentToken.getDisabledLegIntVendors().isEmpty();
    }

    /**
     * Whether the notice's "days before showing again" have passed since the last update
     * (never when it is 0).
     */
    public boolean numberOfDaysHasExceeded() {
        int days = configurationRepository.getAppConfiguration().getNotice().getDaysBeforeShowingAgain();
        // A negative value turns the check off as well.
        if (days <= 0) return false;
        long elapsed = DateHelper.getCurrentDate().getTime() - consentToken.getUpdated().getTime();
        // toDays truncates. With 7 days configured, 6 days 23 hours since the update gives 6 and
        // false; exactly 7 days gives true.
        return TimeUnit.MILLISECONDS.toDays(elapsed) >= days;
    }

    public String getConsentString() {
        return tcfRepository.getUserConsentString(preferences);
    }

    public int getTCFVersion() {
        return consentToken.getTcfVersion();
    }

    /**
     * Google's additional consent string: none, as no Google vendor is configured in TCF v1.
     */
    public String getGoogleAdditionalConsent() {
        return null;
    }
}
