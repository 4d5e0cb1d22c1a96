/*
 * Snapshot of a user's consent token that Gson writes inside an API event's user. The constructor
 * stores both dates as strings in DateHelper's ISO format and folds its eight sets into four
 * ConsentStatus pairs: purposes, LI purposes, vendors and LI vendors.
 */
package io.didomi.sdk.apiEvents;

import com.google.gson.annotations.SerializedName;

import io.didomi.sdk.DateHelper;

import java.util.Date;
import java.util.Set;

/**
 * Snapshot of the consent token sent with an API event.
 */
public class Token {
    @SerializedName("user_id")
    private String userId;
    @SerializedName("user_id_type")
    private String userIdType;
    @SerializedName("created")
    private String created;
    @SerializedName("updated")
    private String updated;
    @SerializedName("purposes")
    private ConsentGivenApiEventParameters.ConsentStatus purposes;
    @SerializedName("purposes_li")
    private ConsentGivenApiEventParameters.ConsentStatus purposesLegInt;
    @SerializedName("vendors")
    private ConsentGivenApiEventParameters.ConsentStatus vendors;
    @SerializedName("vendors_li")
    private ConsentGivenApiEventParameters.ConsentStatus vendorsLegInt;

    public Token(String userId, String userIdType, Date created, Date updated,
                 Set<String> enabledPurposes, Set<String> disabledPurposes,
                 Set<String> enabledLIPurposes, Set<String> disabledLIPurposes,
                 Set<String> enabledVendors, Set<String> disabledVendors,
                 Set<String> enabledLIVendors, Set<String> disabledLIVendors) {
        this.userId = userId;
        this.userIdType = userIdType;
        // Dates are formatted here rather than by Gson, so the JSON gets these ISO strings instead
        // of Gson's default date form.
        this.created = DateHelper.getDateFormatForISOString().format(created);
        this.updated = DateHelper.getDateFormatForISOString().format(updated);
        // Each status takes its enabled set first and its disabled set second, the same order in
        // which the constructor's parameters come.
        this.purposes = new ConsentGivenApiEventParameters.ConsentStatus(enabledPurposes, disabledPurposes);
        this.purposesLegInt = new ConsentGivenApiEventParameters.ConsentStatus(enabledLIPurposes, disabledLIPurposes);
        this.vendors = new ConsentGivenApiEventParameters.ConsentStatus(enabledVendors, disabledVendors);
        this.vendorsLegInt = new ConsentGivenApiEventParameters.ConsentStatus(enabledLIVendors, disabledLIVendors);
    }
}
