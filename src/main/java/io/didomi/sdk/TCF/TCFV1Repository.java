/*
 * Writes and reads IAB consent values under the IABConsent_ keys of SharedPreferences.
 * saveConsentInformation collects the IAB ids of the token's enabled purposes and vendors and
 * encodes them with the IAB library's v1 builder into a base64 consent string. It stores that
 * string together with two '0'/'1' strings from TCFHelper.getBitString. setCMPPresent marks a CMP
 * as present and then removes the IABTCF_ keys through clearCMPKeys, and setSubjectToGDPR stores
 * the GDPR flag as "1" or "0".
 */
package io.didomi.sdk.TCF;

import android.content.SharedPreferences;

import com.iab.gdpr_android.consent.VendorConsentEncoder;
import com.iab.gdpr_android.consent.implementation.v1.VendorConsentBuilder;

import io.didomi.sdk.ConsentToken;
import io.didomi.sdk.Log;
import io.didomi.sdk.Purpose;
import io.didomi.sdk.Vendor;
import io.didomi.sdk.config.AppConfiguration;
import io.didomi.sdk.config.IABConfiguration;
import io.didomi.sdk.publisherrestrictions.PublisherRestriction;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TCFV1Repository implements TCFRepository {

    public TCFV1Repository() {
        Log.d("Enabling support for TCFv1");
    }

    /**
     * created and updated become the record dates. Purpose ids are encoded as allowed purposes,
     * and vendor ids as a bit field sized by vendorListMaxId, which matches the withBitField call.
     * The fixed screen, CMP and language values go into every string this class produces.
     */
    private String buildConsentString(Date created, Date updated, int vendorListMaxId, int vendorListVersion, Set<Integer> enabledPurposesIds, Set<Integer> enabledVendorIds) {
        return VendorConsentEncoder.toBase64String(
                new VendorConsentBuilder()
                        .withConsentRecordCreatedOn(created)
                        .withConsentRecordLastUpdatedOn(updated)
                        .withConsentScreenID(0)
                        .withMaxVendorId(vendorListMaxId)
                        .withVendorListVersion(vendorListVersion)
                        .withCmpID(7)
                        .withCmpVersion(1)
                        .withConsentLanguage("en")
                        .withAllowedPurposeIds(enabledPurposesIds)
                        .withVendorEncodingType(0)
                        .withBitField(enabledVendorIds)
                        .build()
        );
    }

    @Override
    public void clearCMPKeys(SharedPreferences sharedPreferences) {
        // A null store makes the call do nothing.
        if (sharedPreferences != null) {
            // Only keys currently present are removed; the listed names all carry the IABTCF_
            // prefix, so IABConsent_ values are kept.
            TCFHelper.clearSharedPreferences(sharedPreferences, new String[]{
                    "IABTCF_CmpSdkID",
                    "IABTCF_CmpSdkVersion",
                    "IABTCF_PolicyVersion",
                    "IABTCF_gdprApplies",
                    "IABTCF_PublisherCC",
                    "IABTCF_PurposeOneTreatment",
                    "IABTCF_UseNonStandardStacks",
                    "IABTCF_TCString",
                    "IABTCF_VendorConsents",
                    "IABTCF_VendorLegitimateInterests",
                    "IABTCF_PurposeConsents",
                    "IABTCF_PurposeLegitimateInterests",
                    "IABTCF_SpecialFeaturesOptIns",
                    "IABTCF_PublisherConsent",
                    "IABTCF_PublisherLegitimateInterests",
                    "IABTCF_PublisherCustomPurposesConsents",
                    "IABTCF_PublisherCustomPurposesLegitimateInterests"
            });
        }
    }

    @Override
    public String getUserConsentString(SharedPreferences sharedPreferences) {
        // Returns null when no consent string has been saved yet.
        return sharedPreferences.getString("IABConsent_ConsentString", null);
    }

    @Override
    public void saveConsentInformation(SharedPreferences sharedPreferences, int vendorListMaxId, int vendorListVersion, ConsentToken consentToken, AppConfiguration appConfiguration, IABConfiguration iabConfiguration, List<PublisherRestriction> publisherRestrictions, String publisherCountryCode) {
        try {

            // Ids are collected as strings in sets first, so a purpose or vendor reached twice is
            // encoded once; purposes without an IAB id are left out.
            Set<String> enabledPurposesIds = new HashSet<>();
            for (Purpose purpose : consentToken.getEnabledPurposes().values()) {
                if (purpose.getIabId() != null) {
                    enabledPurposesIds.add(purpose.getIabId());
                }
            }

            Set<String> enabledVendorsIds = new HashSet<>();

            for (Vendor vendor : consentToken.getEnabledVendors().values()) {

                // An IAB vendor is identified by its own id; any other vendor counts only when it
                // carries an IAB id and is skipped otherwise.
                if (vendor.isIABVendor()) {
                    enabledVendorsIds.add(vendor.getId());
                } else if (vendor.getIabId() != null) {
                    enabledVendorsIds.add(vendor.getIabId());
                }
            }

            // Each id must parse as a decimal integer; a non-numeric id throws
            // NumberFormatException, which the catch below logs, and then nothing is written.
            Set<Integer> enabledPurposesIdsInt = new HashSet<>();
            for (String enabledPurposeId : enabledPurposesIds) {
                enabledPurposesIdsInt.add(Integer.parseInt(enabledPurposeId));
            }

            Set<Integer> enabledVendorsIdsInt = new HashSet<>();
            for (String enabledVendorId : enabledVendorsIds) {
                enabledVendorsIdsInt.add(Integer.parseInt(enabledVendorId));
            }

            String vendorConsent = buildConsentString(consentToken.getCreated(),
                    consentToken.getUpdated(),
                    vendorListMaxId,
                    vendorListVersion,
                    enabledPurposesIdsInt,
                    enabledVendorsIdsInt);

            // An empty encoding leaves the stored values untouched. The three values go through
            // one editor, so they are applied together.
            if (vendorConsent.length() > 0) {

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("IABConsent_ConsentString", vendorConsent);
                // Purpose positions are fixed at 20, so purposes {1, 3} give
                // "10100000000000000000"; vendor positions run up to vendorListMaxId.
                editor.putString("IABConsent_ParsedPurposeConsents", TCFHelper.getBitString(enabledPurposesIdsInt, 20));
                editor.putString("IABConsent_ParsedVendorConsents", TCFHelper.getBitString(enabledVendorsIdsInt, vendorListMaxId));
                editor.apply();
            }
        } catch (Exception e) {
            Log.e("Unable to save the IAB consent information to shared preferences", e);
        }
    }

    @Override
    public void setCMPPresent(SharedPreferences sharedPreferences) {
        if (sharedPreferences != null) {
            // The flag is written only when the key is absent, so an existing value, true or
            // false, is kept.
            if (!sharedPreferences.contains("IABConsent_CMPPresent")) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("IABConsent_CMPPresent", true);
                editor.apply();
            }

            // Runs on every call with a non-null store, so the IABTCF_ keys are removed even when
            // the flag already existed.
            clearCMPKeys(sharedPreferences);
        }
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public void setSubjectToGDPR(SharedPreferences sharedPreferences, boolean gdprApplies) {

        String gdprAppliesString = gdprApplies ? "1" : "0";
        // Writes only when the key is missing or holds the other value, so an unchanged flag opens
        // no editor.
        if (!sharedPreferences.contains("IABConsent_SubjectToGDPR")
                || !sharedPreferences.getString("IABConsent_SubjectToGDPR", "").equals(gdprAppliesString)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("IABConsent_SubjectToGDPR", gdprAppliesString);
            editor.apply();
        }
    }
}
