/*
 * Read-only holder of a vendor's storage entries. The getter returns the list field as it stands,
 * possibly null, with no empty default, and each entry exposes only its identifier.
 */
package io.didomi.sdk.models;

import java.util.List;

/**
 * The device storage a vendor declares.
 */
public class DeviceStorageDisclosures {
    private List<DeviceStorageDisclosure> disclosures;

    public List<DeviceStorageDisclosure> getDisclosures() {
        return disclosures;
    }

    public static class DeviceStorageDisclosure {
        private String identifier;

        public String getIdentifier() {
            return identifier;
        }
    }
}
