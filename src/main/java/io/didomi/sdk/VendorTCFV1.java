/*
 * Maps one vendor entry from JSON through Gson field names and serves it through the Vendor
 * interface. Its own lists are created empty on first read when the JSON lacked them. Values TCF
 * v1 has no field for are read and written through VendorDefaults, with this vendor passed as the
 * argument. Equality and hash code use only the id, so sets and map keys treat two vendors with
 * the same id as one.
 */
package io.didomi.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import io.didomi.sdk.models.DeviceStorageDisclosures;
import io.didomi.sdk.models.VendorNamespaces;

import java.util.ArrayList;
import java.util.List;

/**
 * A vendor of the TCF v1 vendor list ("vendors" of the IAB list) or a custom vendor of the
 * configuration ("app.vendors.custom"). What v1 does not carry comes from VendorDefaults.
 */
public class VendorTCFV1 implements Vendor {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("policyUrl")
    private String privacyPolicyUrl;
    @SerializedName("purposeIds")
    private List<String> purposeIds;
    @SerializedName("legIntPurposeIds")
    private List<String> legIntPurposeIds;
    @SerializedName("essentialPurposeIds")
    private List<String> essentialPurposeIds;
    @SerializedName("namespace")
    private String namespace;
    @SerializedName("namespaces")
    private VendorNamespaces namespaces;
    /**
     * transient keeps this flag out of Gson, so it is false after parsing until VendorRepository
     * sets it for vendors of the IAB list.
     */
    private transient boolean iabVendor;

    /**
     * A null list is replaced by a new empty one stored in the field. Later calls return that same
     * list, so a caller adding to it changes this vendor.
     */
    @Override public List<String> getPurposeIds() { return purposeIds == null ? purposeIds = new ArrayList<>() : purposeIds; }
    @Override public List<String> getLegIntPurposeIds() { return legIntPurposeIds == null ? legIntPurposeIds = new ArrayList<>() : legIntPurposeIds; }
    /**
     * These calls are delegated with this vendor as the argument, and the result depends on
     * VendorDefaults.
     */
    @Override public List<String> getFlexiblePurposeIds() { return VendorDefaults.getFlexiblePurposeIds(this); }
    @Override public List<String> getSpecialPurposeIds() { return VendorDefaults.getSpecialPurposeIds(this); }
    @Override public List<String> getFeatureIds() { return VendorDefaults.getFeatureIds(this); }
    @Override public List<String> getSpecialFeatureIds() { return VendorDefaults.getSpecialFeatureIds(this); }
    @Override public String getId() { return id; }
    @Override public String getName() { return name; }
    @Override public String getPrivacyPolicyUrl() { return privacyPolicyUrl; }
    @Override public List<String> getEssentialPurposeIds() { return essentialPurposeIds == null ? essentialPurposeIds = new ArrayList<>() : essentialPurposeIds; }
    @Override public void setId(String id) { this.id = id; }
    /**
     * The setters store the given list as it is. Passing null makes the matching getter create an
     * empty list again on its next call.
     */
    @Override public void setPurposeIds(List<String> purposeIds) { this.purposeIds = purposeIds; }
    @Override public void setLegIntPurposeIds(List<String> legIntPurposeIds) { this.legIntPurposeIds = legIntPurposeIds; }
    @Override public void setFlexiblePurposeIds(List<String> flexiblePurposeIds) { VendorDefaults.setFlexiblePurposeIds(this, flexiblePurposeIds); }
    @Override public void setSpecialFeatureIds(List<String> specialFeatureIds) { VendorDefaults.setSpecialFeatureIds(this, specialFeatureIds); }
    @Override public DeviceStorageDisclosures getDeviceStorageDisclosures() { return VendorDefaults.getDeviceStorageDisclosures(this); }
    @Override public boolean isDeviceStorageDisclosureComplete() { return VendorDefaults.isDeviceStorageDisclosureComplete(this); }
    @Override public String getDeviceStorageDisclosureUrl() { return VendorDefaults.getDeviceStorageDisclosureUrl(this); }
    @Override public Long getCookieMaxAgeSeconds() { return VendorDefaults.getCookieMaxAgeSeconds(this); }
    @Override public boolean getUsesNonCookieAccess() { return VendorDefaults.getUsesNonCookieAccess(this); }
    @Override public boolean isIABVendor() { return iabVendor; }

    void setIABVendor(boolean iabVendor) {
        this.iabVendor = iabVendor;
    }

    @Nullable
    @Override
    public String getIabId() {
        // The IAB id is taken only from the namespaces object, and the single namespace string is
        // not consulted.
        return namespaces != null ? namespaces.getIab() : null;
    }

    @Override public void setNamespace(String namespace) { this.namespace = namespace; }
    @Override public String getNamespace() { return namespace; }
    @Override public VendorNamespaces getNamespaces() { return namespaces; }

    @Override
    public void mergeWithDidomiVendor(@NonNull Vendor vendor) {
        // Fills only fields that are still null from the given vendor, keeping the id, purpose
        // lists and values already set. A vendor with a name but no policy URL keeps its name and
        // takes the other vendor's URL.
        if (name == null) name = vendor.getName();
        if (privacyPolicyUrl == null) privacyPolicyUrl = vendor.getPrivacyPolicyUrl();
        if (namespaces == null) namespaces = vendor.getNamespaces();
    }

    @Override
    public void updateDeviceStorageDisclosures(DeviceStorageDisclosures disclosures) {
        VendorDefaults.updateDeviceStorageDisclosures(this, disclosures);
    }

    @Override
    public boolean equals(Object o) {
        // Any Vendor implementation with the same id counts as equal, whatever its class or other
        // fields.
        return o instanceof Vendor && id != null && id.equals(((Vendor) o).getId());
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the id, with a null id hashing to 0.
        return id == null ? 0 : id.hashCode();
    }
}
