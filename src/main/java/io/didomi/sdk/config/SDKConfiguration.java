package io.didomi.sdk.config;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

/**
 * Settings of the SDK itself: the countries where the GDPR applies (EU, EEA and UK).
 */
public class SDKConfiguration {

    private final Collection<String> gdprCountryCodes = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "EL", "ES", "FI", "FR", "GB", "GR", "HR",
            "HU", "IE", "IS", "IT", "LI", "LT", "LU", "LV", "MT", "NL", "NO", "PL", "PT", "RO", "SE",
            "SI", "SK", "UK"));

    public Collection<String> getGdprCountryCodes() {
        return gdprCountryCodes;
    }
}
