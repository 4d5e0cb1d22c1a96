/*
 * Identifies the sender of an API event, written by Gson as key, domain, type and version; no
 * constructor argument changes type from "sdk-mobile".
 */
package io.didomi.sdk.apiEvents;

import com.google.gson.annotations.SerializedName;

public class Source {
    @SerializedName("key")
    private String apiKey;
    @SerializedName("domain")
    private String packageName;
    @SerializedName("type")
    private String type = "sdk-mobile";
    @SerializedName("version")
    private String sdkVersionName;

    public Source(String apiKey, String packageName, String sdkVersionName) {
        this.apiKey = apiKey;
        this.packageName = packageName;
        this.sdkVersionName = sdkVersionName;
    }
}
