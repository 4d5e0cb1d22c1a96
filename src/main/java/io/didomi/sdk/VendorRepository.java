/*
 * Indexes purposes and vendors by id and works out once, in the constructor, which of them the app
 * requires. The constructor reads IAB purposes, then custom purposes, then IAB vendors, custom
 * vendors and Didomi vendor ids, and finally the purposes of every required vendor. A later entry
 * replaces an earlier one with the same id, and a Didomi id only matches a vendor already indexed.
 * The set getters return new sets, so changing a result leaves the repository untouched. The TCF
 * v1 methods for features, special purposes and additional processings always return empty sets.
 */
package io.didomi.sdk;

import androidx.annotation.Nullable;

import io.didomi.sdk.config.AppConfiguration;
import io.didomi.sdk.config.ConfigurationRepository;
import io.didomi.sdk.config.IABConfiguration;
import io.didomi.sdk.models.DataProcessing;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The purposes and vendors of the IAB vendor list and of the configuration, and which of them the
 * app requires (the configured vendors and the purposes they use).
 */
public class VendorRepository {

    /**
     * LinkedHashMap keeps insertion order, so getVendor's fallback scan visits vendors in the
     * order they were added.
     */
    private final Map<String, Purpose> purposes = new LinkedHashMap<>();
    private final Map<String, Vendor> vendors = new LinkedHashMap<>();
    private final Set<Vendor> requiredVendors = new HashSet<>();
    private final Set<Purpose> requiredPurposesConsent = new HashSet<>();
    private final Set<Purpose> requiredPurposesLegInt = new HashSet<>();

    public VendorRepository(ConfigurationRepository configurationRepository, LanguagesHelper languagesHelper) {
        AppConfiguration.App app = configurationRepository.getAppConfiguration().getApp();
        IABConfiguration iab = configurationRepository.getIABConfiguration();

        for (IABConfiguration.IABPurpose iabPurpose : iab.getPurposes()) {
            // IAB purposes reuse their id as their IAB id and get an empty legal description.
            purposes.put(iabPurpose.getId(), new Purpose(iabPurpose.getId(), iabPurpose.getId(), iabPurpose.getName(), iabPurpose.getDescription(), ""));
        }
        for (CustomPurpose customPurpose : app.getCustomPurposes()) {
            Purpose purpose = new Purpose(customPurpose.getId(), null,
                    languagesHelper.getCustomTranslationWithDefault(customPurpose.getName(), customPurpose.getId()),
                    languagesHelper.getCustomTranslationWithDefault(customPurpose.getDescription(), ""),
                    customPurpose.getDescriptionLegal());
            // Only custom purposes are marked essential here, so IAB purposes keep the false
            // default.
            purpose.setEssential(app.getEssentialPurposes().contains(customPurpose.getId()));
            // A custom purpose with the same id as an IAB purpose replaces it in the map.
            purposes.put(purpose.getId(), purpose);
        }

        AppConfiguration.App.Vendors.IABVendors iabVendors = app.getVendors().getIab();
        for (VendorTCFV1 vendor : iab.getVendors()) {
            // Flags vendors that come from the IAB list. Custom vendors are not flagged here.
            vendor.setIABVendor(true);
            vendors.put(vendor.getId(), vendor);
            // A vendor is required when IAB vendors are enabled, it is covered by all or by the
            // include list, and it is not excluded. Exclusion wins: all=true with exclude ["5"]
            // leaves vendor 5 out.
            boolean required = iabVendors.isEnabled()
                    && (iabVendors.getAll() || iabVendors.getInclude().contains(vendor.getId()))
                    && !iabVendors.getExclude().contains(vendor.getId());
            if (required) requiredVendors.add(vendor);
        }
        for (Vendor vendor : app.getVendors().getCustom()) {
            vendors.put(vendor.getId(), vendor);
            // Custom vendors are always required, whatever the IAB include and exclude settings
            // say.
            requiredVendors.add(vendor);
        }
        for (String didomiVendorId : app.getVendors().getDidomi()) {
            // Looked up by map key only, not by IAB id as getVendor does. An id that is neither an
            // IAB nor a custom vendor is logged and skipped.
            Vendor didomiVendor = vendors.get(didomiVendorId);
            if (didomiVendor != null) {
                requiredVendors.add(didomiVendor);
            } else {
                Log.w("Vendor " + didomiVendorId + " is not in the vendor lists and is ignored");
            }
        }

        // Runs after every vendor is known. Both regular and essential purpose ids count as
        // consent purposes, and ids with no indexed purpose are dropped by getPurposesByID.
        for (Vendor vendor : requiredVendors) {
            requiredPurposesConsent.addAll(getPurposesByID(new HashSet<>(vendor.getPurposeIds())));
            requiredPurposesConsent.addAll(getPurposesByID(new HashSet<>(vendor.getEssentialPurposeIds())));
            requiredPurposesLegInt.addAll(getPurposesByID(new HashSet<>(vendor.getLegIntPurposeIds())));
        }
    }

    @Nullable
    public Purpose getPurpose(String id) {
        return purposes.get(id);
    }

    @Nullable
    public Vendor getVendor(String id) {
        // An exact id match wins. Otherwise the first vendor, in insertion order, whose IAB id
        // equals the argument is returned.
        Vendor vendor = vendors.get(id);
        if (vendor != null) return vendor;
        for (Vendor candidate : vendors.values()) {
            if (id != null && id.equals(candidate.getIabId())) return candidate;
        }
        return null;
    }

    public Set<Purpose> getPurposesByID(Set<String> ids) {
        Set<Purpose> result = new HashSet<>();
        // A null set gives an empty result. Unknown ids are skipped, so the result can be smaller
        // than the input.
        if (ids == null) return result;
        for (String id : ids) {
            Purpose purpose = getPurpose(id);
            if (purpose != null) result.add(purpose);
        }
        return result;
    }

    public Set<Vendor> getVendorsByID(Set<String> ids) {
        Set<Vendor> result = new HashSet<>();
        if (ids == null) return result;
        for (String id : ids) {
            Vendor vendor = getVendor(id);
            if (vendor != null) result.add(vendor);
        }
        return result;
    }

    public Set<Purpose> getRequiredPurposes() {
        // A purpose needed for both consent and legitimate interest appears once in the combined
        // set.
        Set<Purpose> result = new HashSet<>(requiredPurposesConsent);
        result.addAll(requiredPurposesLegInt);
        return result;
    }

    public Set<Purpose> getRequiredPurposesConsent() {
        return new HashSet<>(requiredPurposesConsent);
    }

    public Set<Purpose> getRequiredPurposesLegInt() {
        return new HashSet<>(requiredPurposesLegInt);
    }

    public Set<String> getRequiredPurposeIds() {
        return Purpose.getIds(getRequiredPurposes());
    }

    public Set<Vendor> getAllRequiredVendors() {
        return new HashSet<>(requiredVendors);
    }

    public Set<Vendor> getRequiredVendorsConsent() {
        Set<Vendor> result = new HashSet<>();
        for (Vendor vendor : requiredVendors) {
            // A vendor counts for consent when it has consent purposes or has no
            // legitimate-interest purposes. With purposeIds [] and legIntPurposeIds ["1"] it is
            // left out, while with both lists empty it is included.
            if (!vendor.getPurposeIds().isEmpty() || vendor.getLegIntPurposeIds().isEmpty()) result.add(vendor);
        }
        return result;
    }

    public Set<Vendor> getRequiredVendorsLegInt() {
        Set<Vendor> result = new HashSet<>();
        for (Vendor vendor : requiredVendors) {
            // Any vendor with a legitimate-interest purpose is listed, so a vendor with both kinds
            // of purpose appears in both sets.
            if (!vendor.getLegIntPurposeIds().isEmpty()) result.add(vendor);
        }
        return result;
    }

    public Set<String> getAllRequiredVendorsIds() {
        return VendorDefaults.toVendorIds(requiredVendors);
    }

    public Set<String> getRequiredVendorConsentIds() {
        return VendorDefaults.toVendorIds(getRequiredVendorsConsent());
    }

    public Set<String> getRequiredVendorLegIntIds() {
        return VendorDefaults.toVendorIds(getRequiredVendorsLegInt());
    }

    /**
     * TCF v1 lists no features or special purposes.
     */
    public Set<String> getRequiredFeatures() {
        return new HashSet<>();
    }

    public Set<String> getRequiredSpecialPurposes() {
        return new HashSet<>();
    }

    /**
     * Processings shown apart from the purposes: none in TCF v1.
     */
    public Set<DataProcessing> getRequiredAdditionalDataProcessing() {
        return new HashSet<>();
    }

    public Collection<DataProcessing> getRequiredAdditionalDataProcessing(Vendor vendor) {
        return new HashSet<>();
    }

    public Collection<Purpose> getEssentialPurposes(Vendor vendor) {
        Set<Purpose> result = new HashSet<>();
        // Keeps only ids the vendor lists as essential whose purpose is also marked essential,
        // which this constructor does only for custom purposes.
        for (Purpose purpose : getPurposesByID(new HashSet<>(vendor.getEssentialPurposeIds()))) {
            if (purpose.isEssential()) result.add(purpose);
        }
        return result;
    }
}
