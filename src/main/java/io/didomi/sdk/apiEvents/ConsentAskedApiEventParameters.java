/*
 * Carries what a consent notice asks for, which Gson writes under purposes, vendors and
 * consent_string. The constructor wraps each enabled and disabled pair of id sets into one
 * ConsentStatus, enabled first, so purposes and vendors each serialize as a single object.
 */
package io.didomi.sdk.apiEvents;

import com.google.gson.annotations.SerializedName;

import java.util.Set;

/**
 * Parameters of the consent-asked event: what the notice asks for, and the consent string held.
 */
public class ConsentAskedApiEventParameters extends ApiEventParameters {

    @SerializedName("purposes")
    private ConsentGivenApiEventParameters.ConsentStatus purposes;
    @SerializedName("vendors")
    private ConsentGivenApiEventParameters.ConsentStatus vendors;
    @SerializedName("consent_string")
    private String consentString;

    public ConsentAskedApiEventParameters(Set<String> purposesEnabled, Set<String> purposesDisabled, Set<String> vendorsEnabled, Set<String> vendorsDisabled, String consentString) {
        this.purposes = new ConsentGivenApiEventParameters.ConsentStatus(purposesEnabled, purposesDisabled);
        this.vendors = new ConsentGivenApiEventParameters.ConsentStatus(vendorsEnabled, vendorsDisabled);
        this.consentString = consentString;
    }
}
