package io.didomi.sdk.models;

/**
 * The ids a vendor has in other vendor lists (IAB).
 */
public class VendorNamespaces {
    private String iab;

    public String getIab() {
        return iab;
    }
}
