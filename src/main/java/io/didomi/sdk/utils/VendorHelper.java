/*
 * Checks whether a set or map of vendors holds one whose id or IAB id equals the given id. Both
 * overloads share one linear scan, and a null id never matches.
 */
package io.didomi.sdk.utils;

import io.didomi.sdk.Vendor;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class VendorHelper {

    public static boolean containsVendorWithIdOrIabId(Set<Vendor> vendors, String id) {
        return contains(vendors, id);
    }

    /**
     * Only the map's values are scanned; its keys are ignored.
     */
    public static boolean containsVendorWithIdOrIabId(Map<String, Vendor> vendors, String id) {
        return contains(vendors.values(), id);
    }

    private static boolean contains(Collection<Vendor> vendors, String id) {
        if (id == null) return false;
        for (Vendor vendor : vendors) {
            if (id.equals(vendor.getId()) || id.equals(vendor.getIabId())) {
                return true;
            }
        }
        return false;
    }
}
