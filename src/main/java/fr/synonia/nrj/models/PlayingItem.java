/*
 * Describes one playable stream url of a radio, filled through setters, and lets callers test
 * whether two items come from the same source.
 */
package fr.synonia.nrj.models;

import android.text.TextUtils;

/** One playable url of a radio: the url played (with its ad parameters), the source url and its type. */
public class PlayingItem {
    private String url;
    private String sourceUrl;
    private String mimeType;
    private boolean isHD;
    private boolean geo;

    public PlayingItem() {
    }

    public void setIsHD(boolean isHD) {
        this.isHD = isHD;
    }

    public boolean isHD() {
        return isHD;
    }

    public boolean isGeo() {
        return geo;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * True only when both items exist and share a non-empty sourceUrl. An item with a null or
     * empty sourceUrl matches nothing, not even itself.
     */
    public static boolean isSameSourceUrl(PlayingItem a, PlayingItem b) {
        return a != null && b != null && !TextUtils.isEmpty(a.sourceUrl) && a.sourceUrl.equals(b.sourceUrl);
    }
}
