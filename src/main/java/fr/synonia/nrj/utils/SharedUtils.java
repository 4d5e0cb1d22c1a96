package fr.synonia.nrj.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import fr.synonia.nrj.BaseApplication;
import fr.synonia.nrj.models.Mixtape;
import fr.synonia.nrj.models.PodcastEpisode;
import fr.synonia.nrj.models.WebRadios;

/**
 * The user's settings and lists, kept in the app's SharedPreferences: favorite radios (ids), listening
 * quality, login and game flags, tips, marketing banner counter, downloaded mixtapes, podcasts read,
 * last radio listened, update postpone date and push token.
 */
public class SharedUtils {
    public static final int NORMAL = 0;
    public static final int HIGH = 1;

    private static final String PREFS = "nrj_prefs";
    private static final String FAVORITES = "favorites";
    private static final String QUALITY = "listening_quality";
    private static final String LOGGED_IN = "logged_in";
    private static final String GAME = "game";
    private static final String TIPS = "tips";
    private static final String WALL_TIP_CHECKED = "wall_tip_checked";
    private static final String HD_TIP_CHECKED = "hd_tip_checked";
    private static final String MARKETING = "marketing_count";
    private static final String MIXTAPES = "mixtapes";
    private static final String READ_PODCASTS = "read_podcasts";
    private static final String LAST_RADIO_ID = "last_radio_id";
    private static final String LAST_RADIO_NAME = "last_radio_name";
    private static final String UPDATE_LAST_DATE = "update_last_date";
    private static final String FCM_TOKEN = "fcm_token";
    /** How many times the marketing banner is shown. */
    private static final int MARKETING_SHOWS = 3;

    private final SharedPreferences prefs;

    private SharedUtils(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A null context falls back to the application's. */
    public static SharedUtils getInstance(Context context) {
        return new SharedUtils(context != null ? context : BaseApplication.getContext());
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean(LOGGED_IN, false);
    }

    public boolean isGame() {
        return prefs.getBoolean(GAME, false);
    }

    public boolean isTips() {
        return prefs.getBoolean(TIPS, true);
    }

    public boolean isWallTipChecked() {
        return prefs.getBoolean(WALL_TIP_CHECKED, false);
    }

    /** Marks the HD tip as seen, for when HD is not offered. */
    public void checkHDTip() {
        prefs.edit().putBoolean(HD_TIP_CHECKED, true).apply();
    }

    public boolean hasMarketing() {
        return prefs.getInt(MARKETING, MARKETING_SHOWS) > 0;
    }

    public void decreaseMarketing() {
        prefs.edit().putInt(MARKETING, Math.max(0, prefs.getInt(MARKETING, MARKETING_SHOWS) - 1)).apply();
    }

    /** The ids of the favorite radios. */
    public Set<String> getFavorites() {
        return new HashSet<>(prefs.getStringSet(FAVORITES, new HashSet<>()));
    }

    public boolean isFavorite(WebRadios radio) {
        return getFavorites().contains(String.valueOf(radio.getRadioId()));
    }

    /**
     * Adds or removes the radio. Returns false, changing nothing, when favorites need a login (the
     * thematic restricted menu is on) and the user is not logged in.
     */
    public boolean toggleFavorite(WebRadios radio) {
        if (BaseApplication.getInfos() != null && BaseApplication.getInfos().hasThematicRestrictedMenu() && !isLoggedIn()) {
            return false;
        }
        if (isFavorite(radio)) removeFavorite(radio);
        else addFavorite(radio);
        return true;
    }

    public void addFavorite(WebRadios radio) {
        Set<String> favorites = getFavorites();
        favorites.add(String.valueOf(radio.getRadioId()));
        prefs.edit().putStringSet(FAVORITES, favorites).apply();
    }

    public void removeFavorite(WebRadios radio) {
        Set<String> favorites = getFavorites();
        favorites.remove(String.valueOf(radio.getRadioId()));
        prefs.edit().putStringSet(FAVORITES, favorites).apply();
    }

    public int getListeningQuality() {
        return prefs.getInt(QUALITY, NORMAL);
    }

    public void setListeningQuality(int quality) {
        prefs.edit().putInt(QUALITY, quality).apply();
    }

    /** The downloaded mixtapes. */
    public ArrayList<Mixtape> getMixtapes() {
        ArrayList<Mixtape> mixtapes = new Gson().fromJson(prefs.getString(MIXTAPES, "[]"), new TypeToken<ArrayList<Mixtape>>() {}.getType());
        return mixtapes != null ? mixtapes : new ArrayList<>();
    }

    /** Downloads add from worker threads while the home screen removes: one lock keeps each change whole. */
    public void addMixtape(Mixtape mixtape) {
        synchronized (SharedUtils.class) {
            ArrayList<Mixtape> mixtapes = getMixtapes();
            mixtapes.add(mixtape);
            prefs.edit().putString(MIXTAPES, new Gson().toJson(mixtapes)).apply();
        }
    }

    public void removeMixtape(Mixtape mixtape) {
        synchronized (SharedUtils.class) {
            ArrayList<Mixtape> mixtapes = getMixtapes();
            for (int i = mixtapes.size() - 1; i >= 0; i--) {
                if (mixtapes.get(i).getUrl() != null && mixtapes.get(i).getUrl().equals(mixtape.getUrl())) mixtapes.remove(i);
            }
            prefs.edit().putString(MIXTAPES, new Gson().toJson(mixtapes)).apply();
        }
    }

    public void addReadedPodcast(PodcastEpisode episode) {
        Set<String> read = new HashSet<>(prefs.getStringSet(READ_PODCASTS, new HashSet<>()));
        read.add(String.valueOf(episode.getId()));
        prefs.edit().putStringSet(READ_PODCASTS, read).apply();
    }

    public void setLastListenedRadio(int radioId) {
        prefs.edit().putInt(LAST_RADIO_ID, radioId).apply();
    }

    /** The id of the radio last listened to, or -1. */
    public int getLastListenedRadio() {
        return prefs.getInt(LAST_RADIO_ID, -1);
    }

    public void saveLastWebRadio(String name) {
        prefs.edit().putString(LAST_RADIO_NAME, name).apply();
    }

    /** Until when an optional update is not proposed again (epoch ms), or -1. */
    public long getUpdateLastDate() {
        return prefs.getLong(UPDATE_LAST_DATE, -1);
    }

    public void setUpdateLastDate(long date) {
        prefs.edit().putLong(UPDATE_LAST_DATE, date).apply();
    }

    public String getFCMToken() {
        return prefs.getString(FCM_TOKEN, "");
    }
}
