/*
 * Stand-in for the video player's sticky ad view (fr.redshift.videoplayerwithsticky, not served), an ad
 * service: the base the app's StickyAdViewHandler extends, with the members it overrides. It shows no ad.
 */
package fr.redshift.videoplayerwithsticky.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public abstract class AbstractAdview {

    /** Told of the video ads the player shows. */
    public interface VideoAdsListener {
    }

    public abstract View getAdView(Context context);

    public abstract void initAds(Activity activity, Bundle bundle);

    public abstract void resetAdView();

    public abstract void stopAd();

    public abstract void setVideoAdsListener(VideoAdsListener listener);

    public abstract void initView(Context context);
}
