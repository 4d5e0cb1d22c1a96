/*
 * The user an API event is about, written by Gson under snake_case names with the Token nested
 * under "token". Besides the device id, it holds an organization user id with its algorithm, sid,
 * salt and digest, and the TCF consent string and version; all are set once in the constructor and
 * only the id has a getter.
 */
package io.didomi.sdk.apiEvents;

import com.google.gson.annotations.SerializedName;

/**
 * The user an API event is about: device id, country, consent token and organization user.
 */
public class User {
    @SerializedName("id")
    private String id;
    @SerializedName("id_type")
    private String idType;
    @SerializedName("country")
    private String country;
    @SerializedName("token")
    private Token token;
    @SerializedName("agent")
    private String agent;
    @SerializedName("organization_user_id")
    private String organizationUserId;
    @SerializedName("organization_user_id_algorithm")
    private String authAlgorithm;
    @SerializedName("organization_user_id_sid")
    private String authSid;
    @SerializedName("organization_user_id_salt")
    private String authSalt;
    @SerializedName("organization_user_id_digest")
    private String authDigest;
    @SerializedName("tcfcs")
    private String consentString;
    /**
     * A primitive int, so it is always written, 0 included, whereas a default Gson leaves out
     * String fields that are null.
     */
    @SerializedName("tcfv")
    private int tcfVersion;
    @SerializedName("addtl_consent")
    private String googleAdditionalConsent;

    public User(String id, String idType, String country, Token token, String agent, String organizationUserId,
                String authAlgorithm, String authSid, String authSalt, String authDigest,
                String consentString, int tcfVersion, String googleAdditionalConsent) {
        this.id = id;
        this.idType = idType;
        this.country = country;
        this.token = token;
        this.agent = agent;
        this.organizationUserId = organizationUserId;
        this.authAlgorithm = authAlgorithm;
        this.authSid = authSid;
        this.authSalt = authSalt;
        this.authDigest = authDigest;
        this.consentString = consentString;
        this.tcfVersion = tcfVersion;
        this.googleAdditionalConsent = googleAdditionalConsent;
    }

    public String getId() {
        return id;
    }
}
