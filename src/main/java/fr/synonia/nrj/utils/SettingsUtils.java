package fr.synonia.nrj.utils;

import android.net.Uri;
import android.text.TextUtils;

/** Builds the urls the player plays: stream urls with the radio's ad parameters, podcast urls with the app's statistics tag. */
public final class SettingsUtils {
    /** The statistics parameter put on podcast urls. */
    static final String PODCAST_STAT = "source=app_android";

    private SettingsUtils() {
    }

    /** Adds the radio's ad parameters (a query string such as "aw_0_1st.station=nrj") to a stream url. */
    public static String convertUrlToObleNoUrl(String url, String awparams) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(awparams)) return url;
        return url + (url.contains("?") ? "&" : "?") + awparams;
    }

    /** Adds the statistics parameter to a podcast url, once. */
    public static String addStatToPodcastUrl(String url) {
        if (TextUtils.isEmpty(url) || Uri.parse(url).getQueryParameter("source") != null) return url;
        return url + (url.contains("?") ? "&" : "?") + PODCAST_STAT;
    }
}
