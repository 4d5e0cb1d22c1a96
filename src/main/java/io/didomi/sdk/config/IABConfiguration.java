/*
 * Holds a vendor list read through Gson field names and derives the bit-field length from the
 * highest vendor id. Each list getter replaces an absent array with an empty list and stores it
 * back in the field. Later calls then return that same list, so callers can iterate without null
 * checks.
 */
package io.didomi.sdk.config;

import com.google.gson.annotations.SerializedName;

import io.didomi.sdk.VendorTCFV1;

import java.util.ArrayList;
import java.util.List;

/**
 * The IAB global vendor list (TCF v1): its version, purposes and vendors.
 */
public class IABConfiguration {

    @SerializedName("vendorListVersion")
    private int vendorListVersion;
    @SerializedName("purposes")
    private List<IABPurpose> purposes;
    @SerializedName("vendors")
    private List<VendorTCFV1> vendors;

    public int getVendorListVersion() {
        return vendorListVersion;
    }

    public List<IABPurpose> getPurposes() {
        return purposes == null ? purposes = new ArrayList<>() : purposes;
    }

    public List<VendorTCFV1> getVendors() {
        return vendors == null ? vendors = new ArrayList<>() : vendors;
    }

    /**
     * The largest vendor id of the list (the length of the v1 vendor bit field).
     */
    public int getMaxVendorId() {
        int max = 0;
        for (VendorTCFV1 vendor : getVendors()) {
            // Ids are held as strings and parsed as decimal ints, so ids 1, 7 and 3 give 7 and an
            // empty list leaves 0. A non-numeric id throws NumberFormatException.
            max = Math.max(max, Integer.parseInt(vendor.getId()));
        }
        return max;
    }

    public static class IABPurpose {
        @SerializedName("id")
        private String id;
        @SerializedName("name")
        private String name;
        @SerializedName("description")
        private String description;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }
}
