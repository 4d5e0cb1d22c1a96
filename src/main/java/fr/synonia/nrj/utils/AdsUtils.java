package fr.synonia.nrj.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Banner ads. The app bundles no banner ad network (its ad SDK serves audio ads in the stream), so a
 * banner slot stays empty and is hidden.
 */
public final class AdsUtils {
    private AdsUtils() {
    }

    public static void initAd(Activity activity, ViewGroup banner, String adKey) {
        banner.removeAllViews();
        banner.setVisibility(View.GONE);
    }
}
