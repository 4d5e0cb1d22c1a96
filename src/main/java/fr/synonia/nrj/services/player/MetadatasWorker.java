package fr.synonia.nrj.services.player;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import fr.synonia.nrj.BaseApplication;
import fr.synonia.nrj.R;
import fr.synonia.nrj.models.Playlist;
import fr.synonia.nrj.models.events.IcyMetadataFoundEvent;
import fr.synonia.nrj.models.events.PlaylistChangedEvent;
import fr.synonia.nrj.rest.DefaultProxyApiKt;
import fr.synonia.nrj.rest.MTSAPI;
import fr.synonia.nrj.rest.ServiceBuilder;

/**
 * Keeps the playlists of the radios the app follows (the radio playing, with its "next" slot, and the
 * favorites' suggestions), fetched from the app's API. A run fetches each followed playlist and posts
 * a PlaylistChangedEvent for each that changed. A run is enqueued when a radio is followed and when the
 * stream announces a new title (ICY, through IcyMetadataFoundEvent).
 */
public class MetadatasWorker extends Worker {
    static final String WORK_NAME = "metadata";

    /** Followed radio/slot keys, with their radio id and slot. */
    private static final Map<String, Integer[]> subscriptions = new ConcurrentHashMap<>();
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();
    private static volatile String lastIcyTitle;

    public MetadatasWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    private static String key(int radioId, Integer slot) {
        return radioId + ":" + slot;
    }

    public static Playlist getPlaylistForRadioId(int radioId, Integer slot) {
        return playlists.get(key(radioId, slot));
    }

    /** A new stream title asks for the playlists again; the same title again does nothing. */
    public static void updateMetaData(String icyTitle) {
        if (icyTitle == null || icyTitle.equals(lastIcyTitle)) return;
        lastIcyTitle = icyTitle;
        BaseApplication.Companion.getEventBus().post(new IcyMetadataFoundEvent());
    }

    public static void subscribe(Context context, int radioId, Integer slot, boolean fetchNow) {
        subscriptions.put(key(radioId, slot), new Integer[]{radioId, slot});
        if (fetchNow) fetch(context);
    }

    public static void unsubscribe(int radioId, Integer slot) {
        subscriptions.remove(key(radioId, slot));
    }

    public static void subscribeFavoriteSuggestion(Context context, HashMap<Integer, Boolean> radios) {
        for (Integer radioId : radios.keySet()) subscriptions.put(key(radioId, null), new Integer[]{radioId, null});
        fetch(context);
    }

    public static void unsubscribeSuggestionFavorite(HashMap<Integer, Boolean> radios) {
        for (Integer radioId : radios.keySet()) unsubscribe(radioId, null);
    }

    private static void fetch(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MetadatasWorker.class).build();
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        MTSAPI api = ServiceBuilder.create(MTSAPI.class).build(getApplicationContext().getString(R.string.mts_base_url));
        boolean failed = false;
        Set<Map.Entry<String, Integer[]>> followed = subscriptions.entrySet();
        for (Map.Entry<String, Integer[]> entry : followed) {
            if (isStopped()) return Result.success();
            Playlist playlist;
            try {
                playlist = DefaultProxyApiKt.getApiResult(api.getPlaylist(entry.getValue()[0], entry.getValue()[1]));
            } catch (Exception e) {
                failed = true;
                continue;
            }
            if (playlist == null || Objects.equals(playlist, playlists.get(entry.getKey()))) continue;
            playlists.put(entry.getKey(), playlist);
            BaseApplication.Companion.getEventBus().post(new PlaylistChangedEvent(playlist));
        }
        return failed ? Result.retry() : Result.success();
    }
}
