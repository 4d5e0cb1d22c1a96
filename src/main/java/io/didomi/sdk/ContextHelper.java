package io.didomi.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import io.didomi.sdk.common.DidomiConstants;

import java.io.IOException;
import java.util.UUID;

/**
 * Context information helper
 */
public class ContextHelper {
    private String advertisingId;
    private String packageName;
    private String agentName;

    public ContextHelper() {
        // This default agent string can be replaced later through setUserAgent.
        setUserAgent("Didomi SDK", "1.33.0");
    }

    /**
     * A random UUID is generated only on the first call and stored under DIDOMI_FALLBACK_ID, so
     * later calls on the same preferences return the same ID. apply() writes to disk in the
     * background, but the in-memory value is visible at once.
     */
    private String getOrCreateFallbackId(SharedPreferences preferences) {
        String fallbackId = preferences.getString(DidomiConstants.DIDOMI_FALLBACK_ID, null);

        if (fallbackId == null) {
            fallbackId = UUID.randomUUID().toString();

            final SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putString(DidomiConstants.DIDOMI_FALLBACK_ID, fallbackId);
            preferencesEditor.apply();
        }

        return fallbackId;
    }

    /**
     * Retrieve available advertising ID
     * @return String advertising ID
     */
    public String getAdvertisingId() {
        return advertisingId;
    }

    /**
     * Retrieve SDK user agent
     * @return String user agent
     */
    public String getAgentName() {
        return agentName;
    }

    /**
     * Retrieve the URL for the TCF Vendors configuration
     * @param version Vendor list version
     * @return String URL for configuration
     */
    public String getDidomiIABConfigurationURL(String version) {
        // getSDKURL() already ends with a slash, so only the "tcf/" segment is added. A version of
        // "2" gives ".../tcf/2/vendor-list.json".
        return getSDKURL() + "tcf/" + version + "/vendor-list.json";
    }

    /**
     * Retrieve the URL for the SDK configuration
     * @param apiKey app API key
     * @param noticeId notice ID (optional)
     * @return String URL for configuration
     */
    public String getDidomiRemoteConfigurationURL(String apiKey, String noticeId) {
        // Add the didomi remote configuration URL
        String url = getSDKURL() +
                apiKey +
                "/didomi_config.json?platform=app&os=android&version=1.33.0&";

        // We add the target if the noticeId is set. target_type=notice has to be added too in this case
        // Otherwise we use the application context's package name
        if (noticeId != null && noticeId.length() > 0) {
            // The base query string already ends with "&", so this parameter is appended directly.
            // An empty noticeId counts as absent.
            url += "target_type=notice&target=" + noticeId;
        } else {
            // Depends on initialize() having set packageName. Before that, the query carries
            // "target=null".
            url += "target=" + getPackageName();
        }

        return url;
    }

    /**
     * Get a drawable's resource ID by its name
     * @param context Application context (used to retrieve the package name)
     * @param resourceName Resource name
     * @return Integer resource ID
     */
    public int getImageResourceId(Context context, String resourceName) {
        // getIdentifier returns 0 when no drawable with that name exists.
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }

    /**
     * Retrieve application package name
     * @return String package name
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Initialize the context helper with the provided application context
     * @param context Application context
     */
    public void initialize(Context context, SharedPreferences preferences) {
        // get application package name
        packageName = context.getPackageName();

        // get advertisingId information
        try {
            // getAdvertisingIdInfo blocks on Google Play services, so initialize must not be
            // called on the main thread.
            final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

            advertisingId = adInfo.getId();

        } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            // On any of these failures the persisted fallback UUID stands in as the advertising
            // ID, so it stays the same across launches.
            Log.w("Unable to get the Advertising ID, using fallback identifier instead.");

            // We use the fallback ID.
            advertisingId = getOrCreateFallbackId(preferences);
        }
    }

    /**
     * Prepare the SDK user agent
     * @param name Agent name
     * @param version SDK version
     */
    public void setUserAgent(String name, String version) {
        // System.getProperty may return null, which concatenation renders as "null". With the
        // defaults the result is "Didomi SDK/1.33.0 " followed by the platform agent.
        agentName = name + "/" + version + " " + System.getProperty("http.agent");
    }

    /**
     * Retrieve the API URL for the SDK
     * @return String API URL
     */
    public String getAPIURL() {
        return "https://api.consent-sdk.example/";
    }

    /**
     * Retrieve the SDK URL for the SDK
     * @return String SDK URL
     */
    public String getSDKURL() {
        return "https://sdk.consent-sdk.example/";
    }

    /**
     * Retrieve the SDK version name
     * @return String SDK version name
     */
    public String getSDKVersionName() {
        return "1.33.0";
    }

}
