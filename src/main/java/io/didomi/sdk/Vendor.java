/*
 * Describes a vendor through lists of purpose, legitimate-interest, flexible, special-purpose,
 * feature, special-feature and essential-purpose ids, plus its identity, privacy-policy link,
 * namespace data and device-storage disclosure details. Setters let ids, purpose lists and the
 * namespace be changed after loading. mergeWithDidomiVendor and updateDeviceStorageDisclosures let
 * data from another vendor object or a disclosures object be combined into this one. getIabId is
 * nullable, and isIABVendor is a separate query.
 */
package io.didomi.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.didomi.sdk.models.DeviceStorageDisclosures;
import io.didomi.sdk.models.VendorNamespaces;

import java.util.List;

public interface Vendor {
    List<String> getPurposeIds();
    List<String> getLegIntPurposeIds();
    List<String> getFlexiblePurposeIds();
    List<String> getSpecialPurposeIds();
    List<String> getFeatureIds();
    List<String> getSpecialFeatureIds();
    String getId();
    String getName();
    String getPrivacyPolicyUrl();
    List<String> getEssentialPurposeIds();
    void setId(String id);
    void setPurposeIds(List<String> purposeIds);
    void setLegIntPurposeIds(List<String> legIntPurposeIds);
    void setFlexiblePurposeIds(List<String> flexiblePurposeIds);
    void setSpecialFeatureIds(List<String> specialFeatureIds);
    DeviceStorageDisclosures getDeviceStorageDisclosures();
    boolean isDeviceStorageDisclosureComplete();
    String getDeviceStorageDisclosureUrl();
    Long getCookieMaxAgeSeconds();
    boolean getUsesNonCookieAccess();
    boolean isIABVendor();
    @Nullable
    String getIabId();
    void setNamespace(String namespace);
    String getNamespace();
    VendorNamespaces getNamespaces();
    void mergeWithDidomiVendor(@NonNull Vendor vendor);
    void updateDeviceStorageDisclosures(DeviceStorageDisclosures disclosures);
}
