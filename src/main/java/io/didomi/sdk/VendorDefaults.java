/*
 * Answers per-vendor queries with fixed values whatever vendor is passed in, except for the id
 * collection. Completeness is always true, the URL, disclosures and cookie age are null,
 * non-cookie access is false, and each id query gets a new empty list. The update and both setters
 * change nothing, and the setters also log an error.
 */
package io.didomi.sdk;

import androidx.annotation.Nullable;

import io.didomi.sdk.models.DeviceStorageDisclosures;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class VendorDefaults {

    /**
     * Puts each vendor's id into a new HashSet. Vendors that share an id give one entry, input
     * order is not kept, and an empty collection gives an empty set.
     */
    public static Set<String> toVendorIds(Collection<Vendor> vendors) {
        Set<String> result = new HashSet<>();

        for (Vendor vendor : vendors) {
            result.add(vendor.getId());
        }

        return result;
    }

    public static boolean isDeviceStorageDisclosureComplete(Vendor vendor) {
        return true;
    }

    public static void updateDeviceStorageDisclosures(Vendor vendor, DeviceStorageDisclosures disclosures) {
        // Noop.
    }

    @Nullable
    public static String getDeviceStorageDisclosureUrl(Vendor vendor) {
        return null;
    }

    @Nullable
    public static DeviceStorageDisclosures getDeviceStorageDisclosures(Vendor vendor) {
        return null;
    }

    @Nullable
    public static Long getCookieMaxAgeSeconds(Vendor vendor) {
        return null;
    }

    public static boolean getUsesNonCookieAccess(Vendor vendor) {
        return false;
    }

    /**
     * Each call builds a new ArrayList, so a caller that adds to it does not change later results.
     */
    public static List<String> getFeatureIds(Vendor vendor) {
        return new ArrayList<>();
    }

    public static List<String> getSpecialFeatureIds(Vendor vendor) {
        return new ArrayList<>();
    }

    public static void setSpecialFeatureIds(Vendor vendor, List<String> specialFeatureIds) {
        // Special features are not supported for VendorTCFV1.
        Log.e("Special features not supported for VendorTCFV1");
    }

    public static List<String> getSpecialPurposeIds(Vendor vendor) {
        return new ArrayList<>();
    }

    public static List<String> getFlexiblePurposeIds(Vendor vendor) {
        return new ArrayList<>();
    }

    public static void setFlexiblePurposeIds(Vendor vendor, List<String> specialFeatureIds) {
        // Flexible purposes are not supported for VendorTCFV1.
        Log.e("Flexible purposes not supported for VendorTCFV1");
    }
}
