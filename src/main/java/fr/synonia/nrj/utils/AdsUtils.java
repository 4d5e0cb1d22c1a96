package fr.synonia.nrj.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import fr.synonia.nrj.ads.AbstractAds;
import fr.synonia.nrj.ads.AdRepart;

/**
 * Banner ads: the next ad SDK of AdRepart fills the banner slot under the screen's ad key; with none,
 * the slot stays empty and is hidden.
 */
public final class AdsUtils {
    private AdsUtils() {
    }

    public static void initAd(Activity activity, ViewGroup banner, String adKey) {
        AbstractAds ads = AdRepart.getInstance().getNextSDK();
        if (ads == null) {
            banner.removeAllViews();
            banner.setVisibility(View.GONE);
            return;
        }
        ads.create(activity);
        ads.loadAdGenericBanner(banner, adKey);
    }
}
