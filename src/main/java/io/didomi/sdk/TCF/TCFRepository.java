/*
 * Contract for storing and reading IAB consent values in SharedPreferences, so callers can use one
 * TCF version's implementation through a single type; getVersion reports which version an instance
 * writes.
 */
package io.didomi.sdk.TCF;

import android.content.SharedPreferences;

import io.didomi.sdk.ConsentToken;
import io.didomi.sdk.config.AppConfiguration;
import io.didomi.sdk.config.IABConfiguration;
import io.didomi.sdk.publisherrestrictions.PublisherRestriction;

import java.util.List;

public interface TCFRepository {

    int getVersion();

    void clearCMPKeys(SharedPreferences sharedPreferences);

    void setCMPPresent(SharedPreferences sharedPreferences);

    String getUserConsentString(SharedPreferences sharedPreferences);

    /**
     * Implementations receive the vendor list bounds, the user's consent token and the
     * configuration needed to encode and store the consent values.
     */
    void saveConsentInformation(
            SharedPreferences sharedPreferences,
            int vendorListMaxId,
            int vendorListVersion,
            ConsentToken consentToken,
            AppConfiguration appConfiguration,
            IABConfiguration iabConfiguration,
            List<PublisherRestriction> publisherRestrictions,
            String publisherCountryCode);

    void setSubjectToGDPR(SharedPreferences sharedPreferences, boolean gdprApplies);
}
