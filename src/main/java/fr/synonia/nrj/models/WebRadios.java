/*
 * Describes one radio and derives from its fields what the player needs: whether a geo variant
 * exists, whether HD streams exist, the parsed colour, and whether next streams are available. The
 * resolved PlayingItem list is attached later through setUrls; being transient, it is dropped when
 * the object is serialized. Equality and hash use radioId only.
 */
package fr.synonia.nrj.models;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A radio of the radio list, with its stream urls per quality, its geo variant (-1 when none) and the
 * alternative "next" AAC/MP3 stream slots.
 */
public class WebRadios extends Media {
    private int radioId;
    private String name;
    private boolean premium;
    /**
     * Defaults to -1, the value hasGeoRadio reads as no geo variant; any other id, 0 included,
     * counts as one.
     */
    private int geoId = -1;
    private String claim;
    private String geoClaim;
    /** Hex colour without '#', or null for none. */
    private String color;
    private String logo;
    private String logoHD;
    private String urlHdAac;
    private String url64kAac;
    private String url128kMp3;
    private String geoUrlHdAac;
    private String geoUrl64kAac;
    private String geoUrl128kMp3;
    /**
     * Both next lists start empty, so hasNext gives false rather than failing when none were
     * provided.
     */
    private List<String> nextAACURLs = new ArrayList<>();
    private List<String> nextMP3URLs = new ArrayList<>();
    private String awparams;
    /**
     * Defaults to true when not set otherwise.
     */
    private boolean showUpcoming = true;
    private transient ArrayList<PlayingItem> urls;

    public WebRadios() {
    }

    public int getRadioId() {
        return radioId;
    }

    public String getName() {
        return name;
    }

    public boolean isPremium() {
        return premium;
    }

    public int getGeoId() {
        return geoId;
    }

    public boolean hasGeoRadio() {
        return geoId != -1;
    }

    public String getClaim() {
        return claim;
    }

    public String getGeoClaim() {
        return geoClaim;
    }

    /** The radio's colour, or -1 when it has none. */
    public int getColor() {
        // Prefixes '#' before parsing, so "FF0000" gives opaque red. An empty or null colour gives
        // -1, the same int as opaque white. A malformed string makes Color.parseColor throw
        // IllegalArgumentException.
        return TextUtils.isEmpty(color) ? -1 : Color.parseColor("#" + color);
    }

    public String getLogo() {
        return logo;
    }

    public String getLogoHD() {
        return logoHD;
    }

    public boolean hasNext() {
        // Checks only the AAC list; the MP3 list plays no part here.
        return nextAACURLs != null && !nextAACURLs.isEmpty();
    }

    public List<String> getNextAACURLs() {
        return nextAACURLs;
    }

    public List<String> getNextMP3URLs() {
        return nextMP3URLs;
    }

    public String getGeoUrlHdAac() {
        return geoUrlHdAac;
    }

    public String getGeoUrl64kAac() {
        return geoUrl64kAac;
    }

    public String getGeoUrl128kMp3() {
        return geoUrl128kMp3;
    }

    public String getUrlHdAac() {
        return urlHdAac;
    }

    public String getUrl64kAac() {
        return url64kAac;
    }

    public String getUrl128kMp3() {
        return url128kMp3;
    }

    public String getAwparams() {
        return awparams;
    }

    public void setUrls(ArrayList<PlayingItem> urls) {
        this.urls = urls;
    }

    public boolean hasHD() {
        // True if either the normal or the geo HD AAC url is non-empty.
        return !TextUtils.isEmpty(urlHdAac) || !TextUtils.isEmpty(geoUrlHdAac);
    }

    public boolean isShowUpcoming() {
        return showUpcoming;
    }

    @Override
    public boolean equals(Object o) {
        // Two radios with the same radioId are equal whatever their name or urls, matching
        // hashCode.
        return o instanceof WebRadios && ((WebRadios) o).radioId == radioId;
    }

    @Override
    public int hashCode() {
        return radioId;
    }
}
