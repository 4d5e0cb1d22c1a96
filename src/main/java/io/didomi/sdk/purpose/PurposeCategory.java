package io.didomi.sdk.purpose;

import com.google.gson.annotations.SerializedName;

/**
 * A category of the preferences screen (config "preferences.categories"): the purpose it shows
 * and the name of its icon drawable.
 */
public class PurposeCategory {
    @SerializedName("purposeId")
    private String purposeId;
    @SerializedName("icon")
    private String icon;

    public String getPurposeId() {
        return purposeId;
    }

    public String getIcon() {
        return icon;
    }
}
