/*
 * A Gson-serializable snapshot of consent status. The constructor folds eight arrays into two
 * Status objects, one for purposes and one for vendors, each split into consent and
 * legitimate-interest Pairs of enabled and disabled ids. Serialization then yields nested JSON
 * keyed by the SerializedName values.
 */
package io.didomi.sdk.remote;

import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

/**
 * The consent status as the web SDK's setUserStatus and externalConsent take it.
 */
public class QueryStringForWebView {

    @SerializedName("purposes")
    private Status purposes;
    @SerializedName("vendors")
    private Status vendors;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("created")
    private String created;
    @SerializedName("updated")
    private String updated;
    @SerializedName("addtl_consent")
    private String additionalConsentString;

    public QueryStringForWebView(JsonArray enabledPurposes, JsonArray disabledPurposes,
                                 JsonArray enabledLIPurposes, JsonArray disabledLIPurposes,
                                 JsonArray enabledVendors, JsonArray disabledVendors,
                                 JsonArray enabledLIVendors, JsonArray disabledLIVendors,
                                 String userId, String created, String updated, String additionalConsentString) {
        // Argument order matters: consent arrays come before legitimate-interest ones, and enabled
        // before disabled, so swapping two arguments silently moves ids. Purposes then serialize
        // as {"consent":{"enabled":[...],"disabled":[...]},"legitimate_interest":{...}}.
        this.purposes = new Status(new Pair(enabledPurposes, disabledPurposes), new Pair(enabledLIPurposes, disabledLIPurposes));
        this.vendors = new Status(new Pair(enabledVendors, disabledVendors), new Pair(enabledLIVendors, disabledLIVendors));
        this.userId = userId;
        this.created = created;
        this.updated = updated;
        this.additionalConsentString = additionalConsentString;
    }

    /**
     * Private and without getters, so it serves only to shape the outer object's JSON.
     */
    private static class Status {
        @SerializedName("consent")
        private Pair consent;
        @SerializedName("legitimate_interest")
        private Pair legitimateInterest;

        Status(Pair consent, Pair legitimateInterest) {
            this.consent = consent;
            this.legitimateInterest = legitimateInterest;
        }
    }

    /**
     * The arrays are stored as given, not copied, so any change to them before serialization shows
     * up in the JSON.
     */
    private static class Pair {
        @SerializedName("enabled")
        private JsonArray enabled;
        @SerializedName("disabled")
        private JsonArray disabled;

        Pair(JsonArray enabled, JsonArray disabled) {
            this.enabled = enabled;
            this.disabled = disabled;
        }
    }
}
