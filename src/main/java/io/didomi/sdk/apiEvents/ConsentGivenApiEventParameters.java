/*
 * Parameters for a consent-given event: the current and previous enabled and disabled id sets for
 * purposes, legitimate-interest purposes, vendors and legitimate-interest vendors. The constructor
 * pairs each enabled set with its disabled set in a ConsentStatus. Gson writes each pair as an
 * object with "enabled" and "disabled" arrays under the key named in its annotation.
 */
package io.didomi.sdk.apiEvents;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.Set;

public class ConsentGivenApiEventParameters extends ApiEventParameters {

    @SerializedName("purposes")
    private ConsentStatus purposes;
    @SerializedName("previous_purposes")
    private ConsentStatus previousPurposes;
    @SerializedName("vendors")
    private ConsentStatus vendors;
    @SerializedName("previous_vendors")
    private ConsentStatus previousVendors;
    @SerializedName("vendors_li")
    private ConsentStatus vendorsLegInt;
    @SerializedName("purposes_li")
    private ConsentStatus legitimatePurposes;
    @SerializedName("previous_purposes_li")
    private ConsentStatus previousLegitimatePurposes;
    @SerializedName("previous_vendors_li")
    private ConsentStatus previousVendorsLegInt;

    /**
     * Arguments come in enabled/disabled pairs: first the current values for purposes,
     * legitimate-interest purposes, vendors and legitimate-interest vendors, then the previous
     * values in the same order. Swapping two arguments silently swaps them in the JSON.
     */
    public ConsentGivenApiEventParameters(Set<String> purposesEnabled, Set<String> purposesDisabled, Set<String> legitimatePurposesEnabled, Set<String> legitimatePurposesDisabled, Set<String> vendorsEnabled, Set<String> vendorsDisabled, Set<String> vendorsLegIntEnabled, Set<String> vendorsLegIntDisabled, Set<String> previousPurposesEnabled, Set<String> previousPurposesDisabled, Set<String> previousLegitimatePurposesEnabled, Set<String> previousLegitimatePurposesDisabled, Set<String> previousVendorsEnabled, Set<String> previousVendorsDisabled, Set<String> previousVendorsLegIntEnabled, Set<String> previousVendorsLegIntDisabled) {
        this.purposes = new ConsentStatus(purposesEnabled, purposesDisabled);
        this.previousPurposes = new ConsentStatus(previousPurposesEnabled, previousPurposesDisabled);
        this.vendors = new ConsentStatus(vendorsEnabled, vendorsDisabled);
        this.previousVendors = new ConsentStatus(previousVendorsEnabled, previousVendorsDisabled);
        this.vendorsLegInt = new ConsentStatus(vendorsLegIntEnabled, vendorsLegIntDisabled);
        this.legitimatePurposes = new ConsentStatus(legitimatePurposesEnabled, legitimatePurposesDisabled);
        this.previousLegitimatePurposes = new ConsentStatus(previousLegitimatePurposesEnabled, previousLegitimatePurposesDisabled);
        this.previousVendorsLegInt = new ConsentStatus(previousVendorsLegIntEnabled, previousVendorsLegIntDisabled);
    }

    /**
     * Keeps the given collections themselves rather than copies, so changes made to them before
     * serialization appear in the JSON; with Gson's default settings a null collection is left
     * out.
     */
    public static class ConsentStatus {
        @SerializedName("enabled")
        private Collection<String> enabled;
        @SerializedName("disabled")
        private Collection<String> disabled;

        public ConsentStatus(Collection<String> enabled, Collection<String> disabled) {
            this.enabled = enabled;
            this.disabled = disabled;
        }
    }
}
