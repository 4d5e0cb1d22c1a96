package fr.synonia.nrj.ads;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Use this class to encapsulate each types of ADS Banners inventory
 */
public abstract class AbstractAds {

    /**
     * Receives the load results. It stays null until setStateChangeListener is called.
     */
    protected AdResponseHandler stateChangeListener;

    // --------------------------------------------------------
    //  ABSTRACT METHODS
    // --------------------------------------------------------

    /**
     * Show the INTERSTITIEL WALL Ad
     */
    public abstract void loadAdInterstitialWall();

    /**
     * Show the INTERSTITIEL SPLASH Ad
     */
    public abstract void loadAdInterstitialSplash();

    /**
     * Init and Load The BANNNER HOME
     * @param bannerHomeLayout
     */
    public abstract void loadAdBannerHome(ViewGroup bannerHomeLayout);

    /**
     * Init and Load The BANNNER FREQUENCIES
     * @param bannerFrequenciesLayout
     */
    public abstract void loadAdBannerFrequencies(ViewGroup bannerFrequenciesLayout);

    /**
     * Init and Load The BANNNER MIXTAPES
     * @param bannerFrequenciesLayout
     */
    public abstract void loadAdBannerMixtapes(ViewGroup bannerFrequenciesLayout);

    /**
     * Init and Load The BANNNER PODCAST
     */
    public abstract void loadAdBannerPodcast(ViewGroup bannerPodcastLayout);


    /**
     * Lifecycle pair: create binds the implementation to an Activity, and destroy releases it.
     */
    public abstract void create(Activity activity);
    public abstract void destroy();

    /**
     * Load The Generic Banner
     * @param bannerGenericlayout
     * @param key
     */
    public abstract void loadAdGenericBanner(ViewGroup bannerGenericlayout, String key);

    // --------------------------------------------------------
    //  INTERFACE
    // --------------------------------------------------------

    /**
     * Interface to get the result of each Ad Loading
     */
    public interface AdResponseHandler {
        /**
         * The runtime type of ad_object depends on the implementation that loaded the ad.
         */
        void adLoadingCompleted(Object ad_object);
        void adLoadingFailed(Exception e);
        void adFinishedPlaying();
    }

    // --------------------------------------------------------
    //  GETTERS SETTERS
    // --------------------------------------------------------

    public AdResponseHandler getStateChangeListener() { return stateChangeListener; }
    /**
     * Replaces any previous handler. Only one handler is kept.
     */
    public void setStateChangeListener(AdResponseHandler stateChangeListener) { this.stateChangeListener = stateChangeListener; }

    // --------------------------------------------------------
    //  BANNER INSERTION IN LISTS
    //  Define this Banner timers for each type
    // --------------------------------------------------------
    public int getBannerVisibleTime() { return 0; }
    /**
     * Both timers default to 0. Implementations that insert banners into lists override them.
     */
    public int getBannerInvisibleTime() { return 0; }

}
