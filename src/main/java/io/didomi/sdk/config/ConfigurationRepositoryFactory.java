/*
 * Builds a ConfigurationRepository by handing every argument to its constructor unchanged and in
 * the same order.
 */
package io.didomi.sdk.config;

import io.didomi.sdk.ContextHelper;
import io.didomi.sdk.remote.RemoteFilesHelper;

public class ConfigurationRepositoryFactory {
    public ConfigurationRepository create(RemoteFilesHelper remoteFilesHelper, ContextHelper contextHelper, String apiKey,
                                          String noticeId, String providerId, String overrideUserCountry,
                                          Boolean shouldUseQueryParameters, String remoteConfigUrl) {
        // Nothing is checked or defaulted here, so nulls and the Boolean flag reach the repository
        // exactly as given.
        return new ConfigurationRepository(remoteFilesHelper, contextHelper, apiKey, noticeId, providerId,
                overrideUserCountry, shouldUseQueryParameters, remoteConfigUrl);
    }
}
