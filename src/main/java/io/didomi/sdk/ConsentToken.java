package io.didomi.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import io.didomi.sdk.utils.VendorHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store and retrieve consent status for a user
 */
public class ConsentToken {

    /**
     * Each consent category is a map keyed by the item's getId(), so an ID appears at most once
     * per map. The maps are not checked against each other: the same ID can sit in both an enabled
     * and a disabled map, and the status lookups below then report ENABLE.
     */
    @NonNull
    private Date created;
    @NonNull
    private Date updated;
    @NonNull
    private String userId;
    @NonNull
    private String userIdType;
    @NonNull
    private Map<String, Purpose> enabledPurposes;
    @NonNull
    private Map<String, Purpose> disabledPurposes;
    @NonNull
    private Map<String, Purpose> enabledLegitimatePurposes;
    @NonNull
    private Map<String, Purpose> disabledLegitimatePurposes;
    @NonNull
    private Map<String, Vendor> enabledVendors;
    @NonNull
    private Map<String, Vendor> disabledVendors;
    @NonNull
    private Map<String, Vendor> enabledLegIntVendors;
    @NonNull
    private Map<String, Vendor> disabledLegIntVendors;
    /**
     * Defaults to 1. fromJSON only ever yields 1 or 2 here, while setTcfVersion accepts any int.
     */
    private int tcfVersion = 1;

    /**
     * Static and shared by every instance. When non-null it replaces both dates in the constructor
     * and stops setUserConsentStatus from moving the update date, which gives tests stable
     * timestamps.
     */
    @VisibleForTesting
    static Date fixedDate = null;

    /**
     * Create a ConsentToken with all the information.
     * Useful when parsing an existing token.
     * For a new token, use ConsentToken.create(userId) instead.
     *
     * @param created  Creation date
     * @param updated  Last update date
     * @param userId      User ID used to pick up this token
     * @param userIdType  Type of the User ID.
     * @param enabledPurposesList                  List of enabled purposes
     * @param disabledPurposesList                 List of disabled purposes
     * @param enabledLegitimatePurposesList        List of enabled legitimate purposes
     * @param disabledLegitimatePurposesList       List of disabled legitimate purposes
     * @param enabledVendorsList                   List of enabled vendors
     * @param disabledVendorsList                  List of disabled vendors
     * @param enabledLegIntVendorsList              List of enabled LegInt vendors
     * @param disabledLegIntVendorsList             List of disabled LegInt vendors
     * @param tcfVersion  TCFVersion.
     */
    private ConsentToken(
            @NonNull Date created,
            @NonNull Date updated,
            @NonNull String userId,
            @NonNull String userIdType,
            @NonNull List<Purpose> enabledPurposesList,
            @NonNull List<Purpose> disabledPurposesList,
            @NonNull List<Purpose> enabledLegitimatePurposesList,
            @NonNull List<Purpose> disabledLegitimatePurposesList,
            @NonNull List<Vendor> enabledVendorsList,
            @NonNull List<Vendor> disabledVendorsList,
            @NonNull List<Vendor> enabledLegIntVendorsList,
            @NonNull List<Vendor> disabledLegIntVendorsList,
            int tcfVersion) {
        // The fixed date wins even over dates passed in or parsed from JSON, so while it is set
        // every token reports the same created and updated values.
        if (fixedDate == null) {
            this.created = created;
            this.updated = updated;
        } else {
            this.created = fixedDate;
            this.updated = fixedDate;
        }

        this.userId = userId;
        this.userIdType = userIdType;

        // Fresh maps are filled rather than wrapping the lists, so the token keeps no reference to
        // the caller's lists.
        this.enabledPurposes = new HashMap<>();
        this.disabledPurposes = new HashMap<>();
        this.enabledLegitimatePurposes = new HashMap<>();
        this.disabledLegitimatePurposes = new HashMap<>();
        this.enabledVendors = new HashMap<>();
        this.disabledVendors = new HashMap<>();
        this.enabledLegIntVendors = new HashMap<>();
        this.disabledLegIntVendors = new HashMap<>();
        this.tcfVersion = tcfVersion;

        // Entries are keyed by getId(). If a list holds two items with the same ID, the later one
        // replaces the earlier and the map ends up smaller than the list. An empty list leaves its
        // map empty.
        for (Purpose purpose : enabledPurposesList) {
            this.enabledPurposes.put(purpose.getId(), purpose);
        }
        for (Purpose purpose : disabledPurposesList) {
            this.disabledPurposes.put(purpose.getId(), purpose);
        }
        for (Purpose purpose : enabledLegitimatePurposesList) {
            this.enabledLegitimatePurposes.put(purpose.getId(), purpose);
        }
        for (Purpose purpose : disabledLegitimatePurposesList) {
            this.disabledLegitimatePurposes.put(purpose.getId(), purpose);
        }
        for (Vendor vendor : enabledVendorsList) {
            this.enabledVendors.put(vendor.getId(), vendor);
        }
        for (Vendor vendor : disabledVendorsList) {
            this.disabledVendors.put(vendor.getId(), vendor);
        }
        for (Vendor vendor : enabledLegIntVendorsList) {
            this.enabledLegIntVendors.put(vendor.getId(), vendor);
        }
        for (Vendor vendor : disabledLegIntVendorsList) {
            this.disabledLegIntVendors.put(vendor.getId(), vendor);
        }
    }

    /**
     * Create a new ConsentToken for a specific user ID and custom dates
     *
     * @param userId User ID
     * @param created     Date of creation
     * @param updated     Date of last update
     * @return ConsentToken the new ConsentToken
     */
    public static ConsentToken create(
            @NonNull String userId,
            @NonNull Date created,
            @NonNull Date updated) {
        // Use "adid" as default user ID type
        return new ConsentToken(
                created, updated, userId,
                "adid",
                new ArrayList<Purpose>(), new ArrayList<Purpose>(),
                new ArrayList<Purpose>(), new ArrayList<Purpose>(),
                new ArrayList<Vendor>(), new ArrayList<Vendor>(),
                new ArrayList<Vendor>(), new ArrayList<Vendor>(),
                1);
    }

    /**
     * Create a new ConsentToken for a specific user ID and today's date
     *
     * @param userId User ID
     * @return ConsentToken the new ConsentToken
     */
    public static ConsentToken create(@NonNull String userId) {
        // One Date instance serves as both created and updated, so a fresh token starts with equal
        // dates.
        final Date today = DateHelper.getCurrentDate();
        return create(userId, today, today);
    }

    /**
     * Create a ConsentToken object from a JSON string
     *
     * @param input String the JSON string
     * @return ConsentToken the new ConsentToken
     * @throws Exception           when the JSON object could not be parsed
     */
    public static ConsentToken fromJSON(@NonNull String input, @NonNull VendorRepository vendorRepository) throws Exception {
        // Check if the input is valid
        if (input == null || input.length() == 0) {
            // A null or empty string is rejected before parsing. Malformed JSON then fails in the
            // JSONObject constructor, and missing or non-string keys fail in getString.
            throw new Exception("Empty JSON string provided");
        }

        // Create a JSONObject from the input string
        JSONObject consentToken = new JSONObject(input);

        // Parse the date from ISO string format
        DateFormat isoDate = DateHelper.getDateFormatForISOString();
        // Both dates must be present and in the format DateHelper expects. A ParseException or
        // JSONException aborts the whole parse, so no partial token is returned.
        Date created = isoDate.parse(consentToken.getString("created"));
        Date updated = isoDate.parse(consentToken.getString("updated"));

        // Parse the user definition
        String userId = consentToken.getString("user_id");
        // user_id_type is required here, even though create() fills in "adid" by default.
        String userIdType = consentToken.getString("user_id_type");

        // Parse the purposes object
        JSONObject purposes = consentToken.getJSONObject("purposes");
        // "purposes" and "vendors", each with both "enabled" and "disabled" arrays, are mandatory
        // and a missing one throws. Only the _li sections further down are optional.
        JSONArray enabledPurposes = purposes.getJSONArray("enabled");
        List<Purpose> enabledPurposesList = new ArrayList<>();
        for (int i = 0; i < enabledPurposes.length(); i++) {
            // IDs the repository does not know come back as null and are skipped without a log. A
            // token parsed against a smaller vendor list therefore loses those entries, and a
            // later toJSON no longer writes them out.
            Purpose purpose = vendorRepository.getPurpose(enabledPurposes.getString(i));
            if (purpose != null) {
                enabledPurposesList.add(purpose);
            }
        }
        JSONArray disabledPurposes = purposes.getJSONArray("disabled");
        List<Purpose> disabledPurposesList = new ArrayList<>();
        for (int i = 0; i < disabledPurposes.length(); i++) {
            Purpose purpose = vendorRepository.getPurpose(disabledPurposes.getString(i));
            if (purpose != null) {
                disabledPurposesList.add(purpose);
            }
        }

        // Parse the legitimate purposes object (Optional)
        final List<Purpose> enabledLegitimatePurposesList = new ArrayList<>();
        // These stay empty when purposes_li is absent, which makes noLegitimatePurposesDefined()
        // return true for such tokens.
        final List<Purpose> disabledLegitimatePurposesList = new ArrayList<>();
        // Make sure we have the purposes_li object inside the consent token
        if (consentToken.has("purposes_li")) {
            // Once purposes_li is present, both its enabled and disabled arrays are required.
            JSONObject legitimatePurposes = consentToken.getJSONObject("purposes_li");
            JSONArray enabledLegitimatePurposes = legitimatePurposes.getJSONArray("enabled");
            for (int i = 0; i < enabledLegitimatePurposes.length(); i++) {
                Purpose purpose = vendorRepository.getPurpose(enabledLegitimatePurposes.getString(i));
                if (purpose != null) {
                    enabledLegitimatePurposesList.add(purpose);
                }
            }
            JSONArray disabledLegitimatePurposes = legitimatePurposes.getJSONArray("disabled");
            for (int i = 0; i < disabledLegitimatePurposes.length(); i++) {
                Purpose purpose = vendorRepository.getPurpose(disabledLegitimatePurposes.getString(i));
                if (purpose != null) {
                    disabledLegitimatePurposesList.add(purpose);
                }
            }
        } else {
            Log.i("Didomi - purposes_li array not found in JSON!");
        }

        // Parse the vendors object
        JSONObject vendors = consentToken.getJSONObject("vendors");
        JSONArray enabledVendors = vendors.getJSONArray("enabled");
        List<Vendor> enabledVendorsList = new ArrayList<>();
        for (int i = 0; i < enabledVendors.length(); i++) {
            // Same rule as for purposes: unknown vendor IDs are dropped.
            Vendor vendor = vendorRepository.getVendor(enabledVendors.getString(i));
            if (vendor != null) {
                enabledVendorsList.add(vendor);
            }
        }
        JSONArray disabledVendors = vendors.getJSONArray("disabled");
        List<Vendor> disabledVendorsList = new ArrayList<>();
        for (int i = 0; i < disabledVendors.length(); i++) {
            Vendor vendor = vendorRepository.getVendor(disabledVendors.getString(i));
            if (vendor != null) {
                disabledVendorsList.add(vendor);
            }
        }

        // Parse the LegInt vendors object (Optional)
        final List<Vendor> enabledLegIntVendorsList = new ArrayList<>();
        final List<Vendor> disabledLegIntVendorsList = new ArrayList<>();
        // Make sure we found the vendors_li object inside the consent token
        if (consentToken.has("vendors_li")) {
            // As with purposes_li, the object is optional but its two arrays are not.
            JSONObject legIntVendors = consentToken.getJSONObject("vendors_li");
            JSONArray enabledLegIntVendors = legIntVendors.getJSONArray("enabled");
            for (int i = 0; i < enabledLegIntVendors.length(); i++) {
                Vendor vendor = vendorRepository.getVendor(enabledLegIntVendors.getString(i));
                if (vendor != null) {
                    enabledLegIntVendorsList.add(vendor);
                }
            }
            JSONArray disabledLegIntVendors = legIntVendors.getJSONArray("disabled");
            for (int i = 0; i < disabledLegIntVendors.length(); i++) {
                Vendor vendor = vendorRepository.getVendor(disabledLegIntVendors.getString(i));
                if (vendor != null) {
                    disabledLegIntVendorsList.add(vendor);
                }
            }
        } else {
            Log.i("Didomi - vendors_li array not found in JSON!");
        }

        // Parse tcf_version if available
        int tcfVersion = 1;
        // A missing key keeps version 1. A value that getInt cannot read throws before the
        // assignment, so the catch also leaves 1. Any other integer, such as 0 or 3, is forced to
        // 1.
        if (consentToken.has("tcf_version")) {
            try {
                tcfVersion = consentToken.getInt("tcf_version");
                // tcfVersion must be either 1 or 2
                if (tcfVersion != 1 && tcfVersion != 2) {
                    tcfVersion = 1;
                }
            } catch (Exception e) {
                Log.e("Invalid tcf_version in token. Defaulting to 1.");
            }
        }

        // Create and return the consent token object
        return new ConsentToken(
                created, updated, userId, userIdType,
                enabledPurposesList, disabledPurposesList,
                enabledLegitimatePurposesList, disabledLegitimatePurposesList,
                enabledVendorsList, disabledVendorsList,
                enabledLegIntVendorsList, disabledLegIntVendorsList,
                tcfVersion
        );
    }

    /**
     * Get the JSON representation of this ConsentToken object
     *
     * @return JSONObject the JSON object
     * @throws JSONException when the object could not be encoded to JSON
     */
    public JSONObject toJSON() throws JSONException {
        // Every section is written, including purposes_li and vendors_li even when empty, under
        // the same keys fromJSON reads. Output from here therefore parses back without the
        // optional-section fallbacks.
        final JSONObject consentToken = new JSONObject();

        // Add date fields
        final DateFormat isoDate = DateHelper.getDateFormatForISOString();
        // Uses the same DateHelper format as fromJSON. Changing one side without the other breaks
        // reading back stored tokens.
        consentToken.put("created", isoDate.format(this.created));
        consentToken.put("updated", isoDate.format(this.updated));

        // Add user information
        consentToken.put("user_id", this.userId);
        consentToken.put("user_id_type", this.userIdType);

        // Add purposes object
        final JSONObject purposesJSON = new JSONObject();
        final JSONArray enabledPurposes = new JSONArray();
        // Array order follows HashMap iteration, so it is not stable between runs and must not
        // carry meaning.
        for (Purpose purpose : this.enabledPurposes.values()) {
            enabledPurposes.put(purpose.getId());
        }
        final JSONArray disabledPurposes = new JSONArray();
        for (Purpose purpose : this.disabledPurposes.values()) {
            disabledPurposes.put(purpose.getId());
        }
        purposesJSON.put("enabled", enabledPurposes);
        purposesJSON.put("disabled", disabledPurposes);
        consentToken.put("purposes", purposesJSON);

        // Add vendors object
        final JSONObject vendorsJSON = new JSONObject();
        final JSONArray enabledVendors = new JSONArray();
        for (Vendor vendor : this.enabledVendors.values()) {
            enabledVendors.put(vendor.getId());
        }
        final JSONArray disabledVendors = new JSONArray();
        for (Vendor vendor : this.disabledVendors.values()) {
            disabledVendors.put(vendor.getId());
        }
        vendorsJSON.put("enabled", enabledVendors);
        vendorsJSON.put("disabled", disabledVendors);
        consentToken.put("vendors", vendorsJSON);

        // Add legitimate purposes object
        final JSONObject legitimatePurposesJSON = new JSONObject();
        final JSONArray enabledLegitimatePurposes = new JSONArray();
        for (Purpose purpose : this.enabledLegitimatePurposes.values()) {
            enabledLegitimatePurposes.put(purpose.getId());
        }
        final JSONArray disabledLegitimatePurposes = new JSONArray();
        for (Purpose purpose : this.disabledLegitimatePurposes.values()) {
            disabledLegitimatePurposes.put(purpose.getId());
        }
        legitimatePurposesJSON.put("enabled", enabledLegitimatePurposes);
        legitimatePurposesJSON.put("disabled", disabledLegitimatePurposes);
        consentToken.put("purposes_li", legitimatePurposesJSON);

        // Add LegInt vendors object
        final JSONObject legIntVendorsJSON = new JSONObject();
        final JSONArray enabledLegIntVendors = new JSONArray();
        for (Vendor vendor : this.enabledLegIntVendors.values()) {
            enabledLegIntVendors.put(vendor.getId());
        }
        final JSONArray disabledLegIntVendors = new JSONArray();
        for (Vendor vendor : this.disabledLegIntVendors.values()) {
            disabledLegIntVendors.put(vendor.getId());
        }
        legIntVendorsJSON.put("enabled", enabledLegIntVendors);
        legIntVendorsJSON.put("disabled", disabledLegIntVendors);
        consentToken.put("vendors_li", legIntVendorsJSON);

        // Add TCF version
        consentToken.put("tcf_version", this.tcfVersion);

        // Return the JSON object
        return consentToken;
    }

    /**
     * Get the creation date of the token
     *
     * @return The creation date of the token
     */
    @NonNull
    public Date getCreated() {
        return created;
    }

    /**
     * Get the set of disabled LegInt vendor IDs
     *
     * @return Set of disabled LegInt vendor IDs
     */
    @NonNull
    public Set<String> getDisabledLegIntVendorIds() {
        // keySet() is a live view of the current map: it reflects later puts, and removing from it
        // removes the entry. After setUserConsentStatus swaps in new maps, a view taken earlier no
        // longer follows the token.
        return disabledLegIntVendors.keySet();
    }

    /**
     * Get the disabled LegInt vendors
     *
     * @return Map of disabled LegInt vendors
     */
    @NonNull
    public Map<String, Vendor> getDisabledLegIntVendors() {
        // Returns the internal map itself. Changes made through it alter the token directly and do
        // not move the updated date.
        return disabledLegIntVendors;
    }

    /**
     * Get the set of disabled legitimate purpose IDs
     *
     * @return Set of disabled legitimate purpose IDs
     */
    @NonNull
    public Set<String> getDisabledLegitimatePurposeIds() {
        return disabledLegitimatePurposes.keySet();
    }

    /**
     * Get the disabled LegInt purposes
     *
     * @return Map of disabled LegInt purposes
     */
    @NonNull
    public Map<String, Purpose> getDisabledLegitimatePurposes() {
        return disabledLegitimatePurposes;
    }

    /**
     * Get the set of disabled purpose IDs
     *
     * @return Set of disabled purpose IDs
     */
    @NonNull
    public Set<String> getDisabledPurposeIds() {
        return disabledPurposes.keySet();
    }

    /**
     * Get the disabled purposes
     *
     * @return Map of disabled purposes
     */
    @NonNull
    public Map<String, Purpose> getDisabledPurposes() {
        return disabledPurposes;
    }

    /**
     * Get the set of disabled vendor IDs
     *
     * @return Set of disabled vendor IDs
     */
    @NonNull
    public Set<String> getDisabledVendorIds() {
        return disabledVendors.keySet();
    }

    /**
     * Get the list of disabled vendors
     *
     * @return Map of disabled vendors
     */
    @NonNull
    public Map<String, Vendor> getDisabledVendors() {
        return disabledVendors;
    }

    /**
     * Get the set of enabled LegInt vendor IDs
     *
     * @return Set of enabled LegInt vendor IDs
     */
    @NonNull
    public Set<String> getEnabledLegIntVendorIds() {
        return enabledLegIntVendors.keySet();
    }

    /**
     * Get the enabled LegInt vendors
     *
     * @return Map of enabled LegInt vendors
     */
    @NonNull
    public Map<String, Vendor> getEnabledLegIntVendors() {
        return enabledLegIntVendors;
    }

    /**
     * Get the set of enabled legitimate purpose IDs
     *
     * @return Set of enabled legitimate purpose IDs
     */
    @NonNull
    public Set<String> getEnabledLegitimatePurposeIds() {
        return enabledLegitimatePurposes.keySet();
    }

    /**
     * Get the list of enabled LegInt purposes
     *
     * @return Map of enabled LegInt purposes
     */
    @NonNull
    public Map<String, Purpose> getEnabledLegitimatePurposes() {
        return enabledLegitimatePurposes;
    }

    /**
     * Get the set of enabled purpose IDs
     *
     * @return Set of enabled purpose IDs
     */
    @NonNull
    public Set<String> getEnabledPurposeIds() {
        return enabledPurposes.keySet();
    }

    /**
     * Get the enabled purposes
     *
     * @return Map of enabled purposes
     */
    @NonNull
    public Map<String, Purpose> getEnabledPurposes() {
        return enabledPurposes;
    }

    /**
     * Get the set of enabled vendor IDs
     *
     * @return Set of enabled vendor IDs
     */
    @NonNull
    public Set<String> getEnabledVendorIds() {
        return enabledVendors.keySet();
    }

    /**
     * Get the set of enabled vendor IDs matching the namespace provided
     * as parameter
     *
     * @return Set of enabled vendor IDs
     * Note: The set of IDs is computed based on the enabled vendors for which the namespace
     * matches the namespace provided.
     */
    public Set<String> getEnabledVendorIds(@NonNull String namespace) {
        // Builds a new set on each call, unlike the other ID getters, so the result is a snapshot
        // and changing it does not touch the token. Namespaces are matched with exact,
        // case-sensitive String.equals.
        Set<String> vendorIds = new HashSet<>();
        for (Vendor vendor : getEnabledVendors().values()) {
            if (vendor.getNamespace().equals(namespace)) {
                vendorIds.add(vendor.getId());
            }
        }
        return vendorIds;
    }

    /**
     * Get the list of enabled vendors
     *
     * @return Map of enabled vendors
     */
    @NonNull
    public Map<String, Vendor> getEnabledVendors() {
        return enabledVendors;
    }

    /**
     * Get the last update date of the token
     *
     * @return The last update date of the token
     */
    @NonNull
    public Date getUpdated() {
        return updated;
    }

    /**
     * Get the user ID for this token
     *
     * @return The user ID
     */
    @NonNull
    public String getUserId() {
        return userId;
    }

    /**
     * Get the user ID type for this token
     *
     * @return The user ID type
     */
    @NonNull
    public String getUserIdType() {
        return userIdType;
    }

    /**
     * Check if there are no legitimate purposes defined for this ConsentToken object
     * @return boolean true if the ConsentToken does not have any Legitimate purposes defined
     * (enabled or disabled). False otherwise.
     */
    public boolean noLegitimatePurposesDefined() {
        // True when both legitimate-interest purpose maps are empty, for example for a token from
        // create() or one parsed without purposes_li.
        return (
                (enabledLegitimatePurposes == null || enabledLegitimatePurposes.size() == 0) &&
                (disabledLegitimatePurposes == null || disabledLegitimatePurposes.size() == 0)
        );
    }

    /**
     * Change the user consent status.
     * Unless a fixed date is set, the updated date is set to today.
     * @param newEnabledPurposes Set of purposes to enable for the user
     * @param newDisabledPurposes Set of purposes to disable for the user
     * @param newEnabledLegitimatePurposes Set of LegInt purposes to enable for the user
     * @param newDisabledLegitimatePurposes Set of LegInt purposes to disable for the user
     * @param newEnabledVendors Set of vendors to enable for the user
     * @param newDisabledVendors Set of vendors to disable for the user
     * @param newEnabledLegIntVendors  Set of LegInt vendors to enable for the user
     * @param newDisabledLegIntVendors Set of LegInt vendors to disable for the user
     * @return A boolean indicating if the data was changed or not
     */
    public boolean setUserConsentStatus(
            Set<Purpose> newEnabledPurposes,
            Set<Purpose> newDisabledPurposes,
            Set<Purpose> newEnabledLegitimatePurposes,
            Set<Purpose> newDisabledLegitimatePurposes,
            Set<Vendor> newEnabledVendors,
            Set<Vendor> newDisabledVendors,
            Set<Vendor> newEnabledLegIntVendors,
            Set<Vendor> newDisabledLegIntVendors
    ) {
        // The incoming sets are compared with the current map values as sets, relying on Purpose
        // and Vendor equality. Only when all eight match is the token left untouched and false
        // returned, so a save that changes nothing does not move the update date.
        if (new HashSet<>(enabledPurposes.values()).equals(newEnabledPurposes) &&
                new HashSet<>(disabledPurposes.values()).equals(newDisabledPurposes) &&
                new HashSet<>(enabledLegitimatePurposes.values()).equals(newEnabledLegitimatePurposes) &&
                new HashSet<>(disabledLegitimatePurposes.values()).equals(newDisabledLegitimatePurposes) &&
                new HashSet<>(enabledVendors.values()).equals(newEnabledVendors) &&
                new HashSet<>(disabledVendors.values()).equals(newDisabledVendors) &&
                new HashSet<>(enabledLegIntVendors.values()).equals(newEnabledLegIntVendors) &&
                new HashSet<>(disabledLegIntVendors.values()).equals(newDisabledLegIntVendors)) {
            return false;
        }

        // New maps replace the old ones instead of clearing them, so maps and key sets handed out
        // earlier keep the previous state. Every argument must be non-null, since each one is
        // iterated below.
        enabledPurposes = new HashMap<>();
        disabledPurposes = new HashMap<>();
        enabledLegitimatePurposes = new HashMap<>();
        disabledLegitimatePurposes = new HashMap<>();
        enabledVendors = new HashMap<>();
        disabledVendors = new HashMap<>();
        enabledLegIntVendors = new HashMap<>();
        disabledLegIntVendors = new HashMap<>();

        // Duplicate IDs within one set collapse to the last one seen.
        for (Purpose purpose: newEnabledPurposes) {
            enabledPurposes.put(purpose.getId(), purpose);
        }
        for (Purpose purpose: newDisabledPurposes) {
            disabledPurposes.put(purpose.getId(), purpose);
        }
        for (Purpose purpose: newEnabledLegitimatePurposes) {
            enabledLegitimatePurposes.put(purpose.getId(), purpose);
        }
        for (Purpose purpose: newDisabledLegitimatePurposes) {
            disabledLegitimatePurposes.put(purpose.getId(), purpose);
        }
        for (Vendor vendor: newEnabledVendors) {
            enabledVendors.put(vendor.getId(), vendor);
        }
        for (Vendor vendor: newDisabledVendors) {
            disabledVendors.put(vendor.getId(), vendor);
        }
        for (Vendor vendor: newEnabledLegIntVendors) {
            enabledLegIntVendors.put(vendor.getId(), vendor);
        }
        for (Vendor vendor: newDisabledLegIntVendors) {
            disabledLegIntVendors.put(vendor.getId(), vendor);
        }

        // Update updated date
        if (fixedDate == null) {
            // Skipped while fixedDate is set. created is never changed after construction.
            this.updated = DateHelper.getCurrentDate();
        }
        return true;
    }

    int getTcfVersion() {
        return this.tcfVersion;
    }

    /**
     * Unlike fromJSON, this applies no range check.
     */
    void setTcfVersion(int tcfVersion) {
        this.tcfVersion = tcfVersion;
    }

    /**
     * Looks the vendor up by its getId() only.
     */
    ConsentStatus getVendorStatus(@NonNull Vendor vendor) {
        return getVendorStatusById(vendor.getId());
    }

    /**
     * Enabled is checked before disabled, so an ID in both reports ENABLE and an ID in neither
     * reports UNKNOWN. Matching is delegated to VendorHelper over the whole map rather than a
     * plain key lookup.
     */
    ConsentStatus getVendorStatusById(@NonNull String vendorId) {
        if (VendorHelper.containsVendorWithIdOrIabId(enabledVendors, vendorId)) {
            return ConsentStatus.ENABLE;
        }
        if (VendorHelper.containsVendorWithIdOrIabId(disabledVendors, vendorId)) {
            return ConsentStatus.DISABLE;
        }
        return ConsentStatus.UNKNOWN;
    }

    ConsentStatus getLegIntVendorStatus(@NonNull Vendor vendor) {
        return getLegIntVendorStatusById(vendor.getId());
    }

    /**
     * Same precedence as getVendorStatusById, applied to the LegInt vendor maps.
     */
    ConsentStatus getLegIntVendorStatusById(@NonNull String vendorId) {
        if (VendorHelper.containsVendorWithIdOrIabId(enabledLegIntVendors, vendorId)) {
            return ConsentStatus.ENABLE;
        }
        if (VendorHelper.containsVendorWithIdOrIabId(disabledLegIntVendors, vendorId)) {
            return ConsentStatus.DISABLE;
        }
        return ConsentStatus.UNKNOWN;
    }

    /**
     * Plain key lookup on the exact purpose ID, with enabled taking precedence over disabled.
     */
    ConsentStatus getPurposeStatusById(@NonNull String purposeId) {
        if (enabledPurposes.containsKey(purposeId)) {
            return ConsentStatus.ENABLE;
        }
        if (disabledPurposes.containsKey(purposeId)) {
            return ConsentStatus.DISABLE;
        }
        return ConsentStatus.UNKNOWN;
    }

    ConsentStatus getLegitimatePurposeStatusById(@NonNull String purposeId) {
        if (enabledLegitimatePurposes.containsKey(purposeId)) {
            return ConsentStatus.ENABLE;
        }
        if (disabledLegitimatePurposes.containsKey(purposeId)) {
            return ConsentStatus.DISABLE;
        }
        return ConsentStatus.UNKNOWN;
    }

}
