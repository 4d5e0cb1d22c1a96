/*
 * Loads and holds the SDK's configuration: load fetches the app configuration and then the IAB
 * vendor list through RemoteFilesHelper, parses both with Gson, and only then sets the IAB
 * vendors' canBeEnabled flag. The getters return whatever the last parse stored, so they are null
 * until load has parsed each file.
 */
package io.didomi.sdk.config;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.didomi.sdk.ContextHelper;
import io.didomi.sdk.Vendor;
import io.didomi.sdk.VendorTCFV1;
import io.didomi.sdk.remote.GSONInterfaceAdapter;
import io.didomi.sdk.remote.RemoteFile;
import io.didomi.sdk.remote.RemoteFilesHelper;

/**
 * The app configuration and the IAB vendor list, each from the network, the cache or the asset
 * shipped with the app (didomi_config.json, didomi_iab_config_v1.json).
 */
public class ConfigurationRepository {

    /**
     * One hour, used as the cache expiry for both files.
     */
    private static final int CACHE_EXPIRATION_SECONDS = 3600;

    private final RemoteFilesHelper remoteFilesHelper;
    private final ContextHelper contextHelper;
    private final String apiKey;
    private final String noticeId;
    private final String remoteConfigUrl;
    /**
     * Built with the repository, not by load.
     */
    private final SDKConfiguration sdkConfiguration = new SDKConfiguration();
    private AppConfiguration appConfiguration;
    private IABConfiguration iabConfiguration;

    public ConfigurationRepository(RemoteFilesHelper remoteFilesHelper, ContextHelper contextHelper, String apiKey,
                                   String noticeId, String providerId, String overrideUserCountry,
                                   Boolean shouldUseQueryParameters, String remoteConfigUrl) {
        this.remoteFilesHelper = remoteFilesHelper;
        this.contextHelper = contextHelper;
        this.apiKey = apiKey;
        this.noticeId = noticeId;
        this.remoteConfigUrl = remoteConfigUrl;
    }

    public void load(Application application) throws Exception {
        // Any field typed Vendor in the parsed JSON is deserialized as a VendorTCFV1 through this
        // adapter.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Vendor.class, new GSONInterfaceAdapter<Vendor>(VendorTCFV1.class))
                .create();

        // An explicit remote URL replaces the one the context helper derives from the API key and
        // notice id.
        String configUrl = remoteConfigUrl != null ? remoteConfigUrl : contextHelper.getDidomiRemoteConfigurationURL(apiKey, noticeId);
        String config = remoteFilesHelper.getContent(new RemoteFile(configUrl, true, "didomi_config_cache.json",
                CACHE_EXPIRATION_SECONDS, "didomi_config.json"));
        // With no content from any source, load stops here and the vendor list is not fetched;
        // appConfiguration keeps its earlier value.
        if (config == null) {
            throw new Exception("Unable to load the SDK configuration");
        }
        appConfiguration = gson.fromJson(config, AppConfiguration.class);

        // The vendor list URL is asked for version "1", matching the v1 asset and cache names and
        // shouldUseV2 returning false.
        String vendorList = remoteFilesHelper.getContent(new RemoteFile(contextHelper.getDidomiIABConfigurationURL("1"), true,
                "didomi_iab_config_v1", CACHE_EXPIRATION_SECONDS, "didomi_iab_config_v1.json"));
        // Failing here leaves the new app configuration stored but canBeEnabled unset.
        if (vendorList == null) {
            throw new Exception("Unable to load the IAB vendor list");
        }
        iabConfiguration = gson.fromJson(vendorList, IABConfiguration.class);
        // The IAB vendors can be enabled now that their list is here.
        appConfiguration.getApp().getVendors().getIab().canBeEnabled = true;
    }

    public AppConfiguration getAppConfiguration() {
        return appConfiguration;
    }

    public IABConfiguration getIABConfiguration() {
        return iabConfiguration;
    }

    public SDKConfiguration getSdkConfiguration() {
        return sdkConfiguration;
    }

    /**
     * Only TCF v1 is implemented (TCFFactory).
     */
    public boolean shouldUseV2() {
        return false;
    }

    public String getApiKey() {
        return apiKey;
    }
}
