package io.didomi.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import io.didomi.sdk.config.ConfigurationRepository;
import io.didomi.sdk.remote.ConnectivityHelper;
import io.didomi.sdk.remote.HttpRequestHelper;
import io.didomi.sdk.remote.HttpResponseJSONListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieve country to change behaviour of SDK accordingly
 */
public class CountryHelper {

    private ConfigurationRepository configurationRepository;
    private String code;

    public CountryHelper(@NonNull ConfigurationRepository configurationRepository,
                         @NonNull Context context, ConnectivityHelper connectivityHelper,
                         HttpRequestHelper httpRequestHelper) {
        this.configurationRepository = configurationRepository;

        // When GDPR applies everywhere the country does not matter, so no location or network
        // lookup happens and code stays null.
        if (configurationRepository.getAppConfiguration().getApp().getGdprAppliesGlobally()) {
            // Set code to null if we don't need to check the user location
            code = null;
        } else {
            // Initialize the country code in any other case
            initializeCountryCode(context, connectivityHelper, httpRequestHelper);
        }
    }

    /**
     * Get the country code based on the location of the device (if available)
     * @return String country code or null if it couldn't be fetched from device location
     */
    @Nullable
    private String getCountryFromLocation(Context context) {
        try {
            // Either coarse or fine permission is enough. With neither, this returns null without
            // touching the location service.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // Only the last known network-provider fix is used. No new location is requested,
                // so a device with no cached fix yields null.
                final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                // Retrieve the user location (latitude/longitude)
                final Location deviceLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (deviceLocation != null) {
                    // Geocoding can throw, for example when no geocoder backend is available. The
                    // outer catch turns every failure into a null result.
                    final Geocoder geocoder = new Geocoder(context);
                    // At most one address is requested, and an empty list also ends in null.
                    List<Address> foundLocation = geocoder.getFromLocation(deviceLocation.getLatitude(), deviceLocation.getLongitude(), 1);

                    if (foundLocation.size() > 0) {
                        return foundLocation.get(0).getCountryCode();
                    }
                }
            } else {
                Log.i("Location permissions are not granted." +
                        "(Manifest.permission.ACCESS_COARSE_LOCATION or Manifest.permission.ACCESS_FINE_LOCATION)");
            }
        } catch (Exception e) {
            Log.i("Unable to get the user country code from the device", e);
        }
        return null;
    }


    /**
     * Detect the user's country from the device location, with a fallback to the API
     */
    private void initializeCountryCode(Context context, ConnectivityHelper connectivityHelper, HttpRequestHelper httpRequestHelper) {
        // Retrieve country code from the device location
        code = getCountryFromLocation(context);

        // If we could not get the location we will get the country code from the API
        if (code == null) {
            // The API is only tried when the device location gave nothing.
            fetchCountryCodeFromApi(connectivityHelper, httpRequestHelper);
        }
    }

    /**
     * Get the country code from the API
     */
    private void fetchCountryCodeFromApi(ConnectivityHelper connectivityHelper, HttpRequestHelper httpRequestHelper) {
        // Check if connected to Internet to fetch the country code from the API
        if (connectivityHelper.isConnected()) {
            String api_url = "https://api.consent-sdk.example/locations/current";

            // Fetch the country code from the API
            CountryHelper countryHelper = this;
            // The result comes back through the listener, which writes code directly. Until it
            // runs, getCode() returns null.
            httpRequestHelper.doGetCall(api_url, new HttpResponseJSONListener() {
                @Override
                public void onFailure(JSONObject error) {
                    // Set code to null if the API fails to set the country too
                    countryHelper.code = null;
                }

                @Override
                public void onSuccess(JSONObject data) {
                    // A missing or JSON-null country_code leaves code as it was, which is null on
                    // this path.
                    if (data.has("country_code") && !data.isNull("country_code")) {
                        // Get the country code from the API response
                        try {
                            String country = data.getString("country_code");
                            // Only two-character values are accepted. Anything else is ignored and
                            // code keeps its previous value.
                            if (country.length() == 2) {
                                // Valid country code!
                                countryHelper.code = country;
                            }
                        } catch (JSONException e) {
                            Log.e("Unable to get the country code from API response", e);
                        }
                    }
                }
            });
        } else {
            // Without a connection, code stays null.
            Log.i("No connection to API server.");
        }
    }

    /**
     * Retrieve the user's country code, from the device location
     * first, then from the API
     * @return String country code (or null if it couldn't be retrieved)
     */
    @Nullable
    public String getCode() {
        return code;
    }

    /**
     * Check if the user is in the GDPR area or not
     * @return boolean true if user is in GDPR area
     */
    public boolean isGDPRCountry() {
        // Looks up the current code in the SDK configuration's GDPR country list. The answer can
        // change once the API listener sets code.
        return this.configurationRepository.getSdkConfiguration().getGdprCountryCodes().contains(code);
    }
}
