package io.didomi.sdk.common;

import io.didomi.sdk.config.ConfigurationRepository;

public class PurposeAndVendorViewModelUtils {

    /**
     * The close button shows once the user has given a complete status, or when the configuration
     * lets the screen close while consent is missing.
     */
    public static boolean shouldShowDismissButton(ConfigurationRepository configurationRepository, boolean hasCompleteStatus) {
        return hasCompleteStatus || configurationRepository.getAppConfiguration().getPreferences().getCanCloseWhenConsentIsMissing();
    }
}
