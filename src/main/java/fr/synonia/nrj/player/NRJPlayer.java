/*
 * Acts as the app-wide playback controller. It turns a request to play a radio, podcast episode or
 * mixtape into a MediaMetadataCompat that carries a stream source, then sends it to the Chromecast
 * wrapper when one is connected, or otherwise to NRJPlayerService as start-service intents with
 * actions such as action_play, action_pause and action_stop. Playback feedback comes back as
 * events on the application bus (progress, state, completion, fallback requests, playlist
 * changes), and the @Subscribe handlers update playingState, position, analytics tags and
 * notification metadata from them. For radios, a list of candidate stream URLs is rebuilt on each
 * lookup, and fallback requests step through it until it has wrapped maxFallbacks times. A private
 * Otto bus fed by the network events library drives reconnection and the status reported to
 * PlayerConnectionListener instances, and setContext must run before any call that builds an
 * intent because context stays null until then.
 */
package fr.synonia.nrj.player;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.obleno.common.AdPlayer;
import com.github.pwittchen.networkevents.library.BusWrapper;
import com.github.pwittchen.networkevents.library.ConnectivityStatus;
import com.github.pwittchen.networkevents.library.NetworkEvents;
import com.github.pwittchen.networkevents.library.event.ConnectivityChanged;
import com.github.pwittchen.networkevents.library.event.WifiSignalStrengthChanged;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.waze.sdk.WazeAudioSdk;
import com.waze.sdk.WazeAudioSdkSettings;
import com.waze.sdk.WazeSdkCallback;
import com.waze.sdk.WazeSdkConstants;

import fr.synonia.nrj.BaseApplication;
import fr.synonia.nrj.R;
import fr.synonia.nrj.activities.MainActivity;
import fr.synonia.nrj.analytics.Tag;
import fr.synonia.nrj.cast.Chromecast;
import fr.synonia.nrj.models.Media;
import fr.synonia.nrj.models.Metadata;
import fr.synonia.nrj.models.Mixtape;
import fr.synonia.nrj.models.MixtapeSong;
import fr.synonia.nrj.models.PlayingItem;
import fr.synonia.nrj.models.Playlist;
import fr.synonia.nrj.models.PodcastEpisode;
import fr.synonia.nrj.models.WazeGroup;
import fr.synonia.nrj.models.WebRadios;
import fr.synonia.nrj.models.callbacks.CustomRetrofitCallBack;
import fr.synonia.nrj.models.events.OblenoEvent;
import fr.synonia.nrj.models.events.CountDownTimerTickEvent;
import fr.synonia.nrj.models.events.DEBUGEvent;
import fr.synonia.nrj.models.events.IcyMetadataFoundEvent;
import fr.synonia.nrj.models.events.MediaChangeEvent;
import fr.synonia.nrj.models.events.PlayerConnectionDropEvent;
import fr.synonia.nrj.models.events.PlayerFallBackEvent;
import fr.synonia.nrj.models.events.PlayingCompletionEvent;
import fr.synonia.nrj.models.events.PlayingEvent;
import fr.synonia.nrj.models.events.PlayingProgressEvent;
import fr.synonia.nrj.models.events.PlayingStateChangeEvent;
import fr.synonia.nrj.models.events.PlaylistChangedEvent;
import fr.synonia.nrj.models.events.ShortcutRadio;
import fr.synonia.nrj.models.events.SkipToNextEvent;
import fr.synonia.nrj.models.events.SkipToPreviousEvent;
import fr.synonia.nrj.models.events.SnackBarEvent;
import fr.synonia.nrj.models.events.waze.InstructionDistanceUpdated;
import fr.synonia.nrj.models.events.waze.InstructionUpdated;
import fr.synonia.nrj.models.events.waze.NavigationStatusChanged;
import fr.synonia.nrj.models.events.waze.RoundaboutExitUpdated;
import fr.synonia.nrj.models.events.waze.StreetNameChanged;
import fr.synonia.nrj.models.events.waze.TraficSideUpdated;
import fr.synonia.nrj.rest.DefaultProxyApiKt;
import fr.synonia.nrj.rest.MTSAPI;
import fr.synonia.nrj.rest.ServiceBuilder;
import fr.synonia.nrj.services.player.MetadatasWorker;
import fr.synonia.nrj.services.player.NRJPlayerService;
import fr.synonia.nrj.utils.NetworkUtils;
import fr.synonia.nrj.utils.SettingsUtils;
import fr.synonia.nrj.utils.SharedUtils;
import fr.synonia.nrj.utils.ShortcutUtils;
import fr.synonia.nrj.utils.UpdateUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;

import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressLint("InlinedApi")
public class NRJPlayer implements WazeSdkCallback, WazeAudioSdk.NavigationListener {

    /**
     * Stamps the drop time first so isRecentlyDisconnected measures its grace window from this
     * moment, then moves listeners to status 2 and arms the one-minute reconnect check. Several
     * drops within that minute share one pending check, because scheduleReconnect does not re-post
     * while one is queued.
     */
    @Subscribe
    public void onPlayerConnectionDropEvent(PlayerConnectionDropEvent event) {
        stateChangeTime = System.currentTimeMillis();
        notifyConnectionLost();
        scheduleReconnect();
    }

    /**
     * Receives Wi-Fi signal updates from the network events bus and deliberately takes no action
     * on them.
     */
    @Subscribe
    public void onWifiSignalStrengthChanged(WifiSignalStrengthChanged changedEvent) {
    }

    /**
     * Error codes passed to PlayerConnectionListener.onConnectionError: 43 for connection status
     * 3, 44 for status 4, and 45 for status 5, which replaces either of the others once
     * flagUserNotified has run.
     */
    public static final int ERROR_RECONNEXION_FORFEIT = 43;
    public static final int ERROR_FALLBACKS_FAILED = 44;
    public static final int ERROR_ALREADY_NOTIFIED = 45;
    /**
     * Creating the instance here runs the constructor during class initialisation, so
     * BaseApplication's event bus must already exist when NRJPlayer is first touched.
     */
    private static NRJPlayer instance = new NRJPlayer();
    /**
     * Ad metadata kept from the last OblenoEvent whose isDisplayAd() was true; displayOblenoAd is
     * the only writer in this class.
     */
    public AdPlayer.MetadataItem obleNoMetadata;

    /**
     * The contains check (equals based) keeps the listener from being added twice. The current
     * status is then replayed at once, so a listener added after a drop or error still receives
     * the matching callback.
     */
    public void addOnPlayerConnectionListener(PlayerConnectionListener listener) {
        if (!connectionListeners.contains(listener)) connectionListeners.add(listener);
        refreshConnectionState(listener);
    }

    /**
     * Translates connectionStatus into one callback: 1 gives onConnected, 2 gives
     * onConnectionLost, and 3, 4 and 5 give onConnectionError with 43, 44 and 45. Any other value
     * produces no callback at all.
     */
    public void refreshConnectionState(PlayerConnectionListener listener) {
        switch (connectionStatus) {
            case 1:
                listener.onConnected();
                break;
            case 2:
                listener.onConnectionLost();
                break;
            case 3:
                listener.onConnectionError(ERROR_RECONNEXION_FORFEIT);
                break;
            case 4:
                listener.onConnectionError(ERROR_FALLBACKS_FAILED);
                break;
            case 5:
                listener.onConnectionError(ERROR_ALREADY_NOTIFIED);
                break;
        }
    }

    /**
     * Called once the UI has shown an error. Status 3 or 4 becomes 5, so listeners that are added
     * or refreshed later get ERROR_ALREADY_NOTIFIED instead of the original error; statuses 1 and
     * 2 are left as they are.
     */
    public void flagUserNotified() {
        if (connectionStatus == 3 || connectionStatus == 4)
            connectionStatus = 5; // flag to avoid duplicate notifications
    }

    /**
     * Receiver for connection state changes. Callbacks arrive either from the notify methods, for
     * every registered listener, or from refreshConnectionState, for a single one.
     */
    public interface PlayerConnectionListener {
        void onConnected();

        void onConnectionLost();

        void onConnectionError(int errorCode);
    }

    /**
     * Runs one minute after a drop. Playback is paused and the forfeit (status 3) is reported only
     * if the device is still offline at that point; if the network came back, the timeout just
     * clears itself.
     */
    private void onReconnectTimeout() {
        if (!NetworkUtils.isConnected()) {
            pause();
            notifyReconnectForfeit();
        }
        cancelReconnect();
    }

    /**
     * True only when the last saved state was playing and less than graceWindow milliseconds have
     * passed since stateChangeTime. Example: the network goes OFFLINE while playing at t=0 and
     * comes back at t=45 s; 45000 < 60000 gives true and playback resumes. At t=70 s the result is
     * false.
     */
    private boolean isRecentlyDisconnected() {
        long timeSinceDisconnect = System.currentTimeMillis() - stateChangeTime;
        // 3 = playing
        return savedState == PlaybackStateCompat.STATE_PLAYING
                && timeSinceDisconnect < graceWindow;
    }

    /**
     * The check on pending callbacks keeps the original deadline: a second drop 30 s after the
     * first does not push the timeout back to a full minute.
     */
    private void scheduleReconnect() {
        if (!handler.hasCallbacks(reconnectRunnable)) {
            handler.postDelayed(reconnectRunnable, 60000); // 1 minute
        }
    }

    /**
     * Needs the same Runnable instance that was posted, which is why reconnectRunnable is stored
     * in a final field.
     */
    private void cancelReconnect() {
        handler.removeCallbacks(reconnectRunnable);
    }

    /**
     * Only savedState changes here and stateChangeTime is left alone. That alone is enough to make
     * isRecentlyDisconnected false, so a user pause is not undone when the network returns.
     */
    private void markPaused() {
        // 2 = paused
        savedState = PlaybackStateCompat.STATE_PAUSED;
    }

    /**
     * Both the state and the time are stamped, so a drop that follows soon after starting playback
     * still falls inside the grace window.
     */
    private void markPlaying() {
        // 3 = playing
        savedState = PlaybackStateCompat.STATE_PLAYING;
        stateChangeTime = System.currentTimeMillis();
    }


    private void sendDislike(WebRadios toDislike, Metadata currentSong) {

        MTSAPI apiService = ServiceBuilder.create(MTSAPI.class).build(context.getString(R.string.mts_base_url));

        // Only encodes the song fields; no request is sent.
        try {
            URLEncoder.encode(currentSong.getSg(), "utf-8");
            URLEncoder.encode(currentSong.getArtistName(), "utf-8");
            URLEncoder.encode(currentSong.getTitle(), "utf-8");
            if (context.getResources().getInteger(R.integer.ws_version_number) >= 2) {
                context.getResources().getInteger(R.integer.ws_version_number);
            }
        } catch (UnsupportedEncodingException e) {
            // When encoding fails, a snackbar is posted whose retry action calls onDislikeClick,
            // which reruns dislike() from the start, including the playlist lookup and the click
            // tag.
            BaseApplication.Companion.getEventBus().post(new SnackBarEvent(R.string.snack_error_like, R.string.action_retry, this::onDislikeClick));
            return;
        }

    }

    //-----------------------
    //-----------------------
    // PLAYER CONTENT
    //-----------------------
    //-----------------------
    private Media currentMedia;
    /**
     * Last mixtape track pushed to the notification. onPlayingProgressEvent compares it by title
     * so a refresh is sent only when the track changes; play() resets it to null.
     */
    private MixtapeSong currentMixtapeSong;
    /**
     * Media that was current before the last change. It is written by setCurrentMedia and by
     * play(), and read to send AUDIO_STOP for the old media and by the pause tagging check.
     */
    private Media previousMedia;
    /**
     * Media for which an AUDIO_PLAY tag was last sent, compared through getMediaKey in
     * onPlayingEvent.
     */
    private Media lastMedia;
    /**
     * Set by setContext; every intent, resource lookup and WorkManager call needs it.
     */
    private Context context;
    /**
     * PlaybackStateCompat value from the latest PlayingEvent or from setPlayingState; isPlaying,
     * isLoading and the reconnect logic all read it.
     */
    private int playingState;
    /**
     * Duration in milliseconds from progress events. play() resets it to 0, and it is divided by
     * 1000 to give seconds for analytics tags.
     */
    private int duration;
    /**
     * Stream candidate currently chosen for a radio. null means none is chosen yet; getUrlForRadio
     * keeps a non-null value as long as nextUrlIndex is null.
     */
    private PlayingItem currentPlayingItem;
    /**
     * Order used by skipToNext/skipToPrevious. When it is null they fall back to
     * BaseApplication.getAllWebRadios().
     */
    private ArrayList<WebRadios> radioList;
    /**
     * Private Otto bus used only by the network events library; it is separate from the
     * application bus that the constructor registers on.
     */
    private Bus bus;
    private NetworkEvents networkEvents;
    /**
     * Open rich-media tag. A non-null value means AUDIO_PLAY has been reported for the current
     * media and no pause or stop has been reported yet.
     */
    private Tag tag;
    /**
     * Number of times the candidate URL list may wrap around during fallbacks before
     * getFallbackUrlForRadio gives up and returns null.
     */
    private int maxFallbacks = 10;
    /**
     * Grace window in milliseconds within which a returning network resumes playback that the drop
     * interrupted.
     */
    private int graceWindow = 60000;
    /**
     * Index into the radio's getNextAACURLs list; null means the main streams are used rather than
     * a "next" slot.
     */
    private Integer nextUrlIndex = null;
    /**
     * Counts wrap-arounds of the candidate list. play() resets it to 0 only when different media
     * starts.
     */
    private int fallbackCount = 0;
    private boolean fromSuggestion;
    /**
     * Set by playJingle when something was playing before the jingle; onPlayingCompletionEvent
     * then replays the current media instead of running its normal completion logic.
     */
    private boolean resumeAfterJingle;
    /**
     * Playback position in milliseconds, taken from progress events and reset to 0 when a podcast
     * or mixtape completes.
     */
    private int currentPosition;

    /**
     * Returns null for anything but a radio, and while the radio's playlist has not arrived.
     */
    public Metadata getCurrentMetaData() {
        if (currentMedia instanceof WebRadios) {
            // The playlist is looked up by radio id and the current slot, so a radio switched to a
            // "next" slot reads that slot's playlist; with the main stream the slot is null.
            Playlist curPlaylist = MetadatasWorker.getPlaylistForRadioId(((WebRadios) currentMedia).getRadioId(), getCurrentSlot());
            return curPlaylist == null ? null : curPlaylist.getCurrentMetadata();
        }
        return null;
    }

    public Media getCurrentMedia() {
        return currentMedia;
    }

    /**
     * Only a non-null old value is kept as previousMedia, so clearing the media and then setting
     * it again keeps the older previousMedia. No playback is started from here.
     */
    public void setCurrentMedia(Media currentMedia) {
        if (this.currentMedia != null) {
            previousMedia = this.currentMedia;
        }
        this.currentMedia = currentMedia;
    }

    /**
     * Slots count down from the end of the next-URL list. With 3 next URLs, index 0 gives slot 3
     * and index 2 gives slot 1. The result is null for the main stream or for media that is not a
     * radio with next URLs.
     */
    public Integer getCurrentSlot() {
        if (currentMedia instanceof WebRadios && ((WebRadios) currentMedia).hasNext() && ((WebRadios) currentMedia).getNextAACURLs() != null && nextUrlIndex != null) {
            return ((WebRadios) currentMedia).getNextAACURLs().size() - nextUrlIndex;
        }
        return null;
    }

    public PlayingItem getCurrentPlayingItem() {
        return currentPlayingItem;
    }

    public WazeAudioSdk getWazeAudioSdk() {
        return wazeAudioSdk;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Stays null until connectToWazeIfNeeded receives a non-null Waze group response.
     */
    private WazeAudioSdk wazeAudioSdk;

    public void setPlayingState(int playingState) {
        this.playingState = playingState;
    }

    /**
     * Static, so one sleep timer is shared across the process; SleepTimer.onFinish and
     * cancelCountDownTimer both clear it.
     */
    private static SleepTimer countDownTimer;

    /**
     * Every state other than playing, paused or stopped counts as loading, including STATE_NONE,
     * buffering, connecting and STATE_ERROR (7).
     */
    public boolean isLoading() {
        return (playingState != PlaybackStateCompat.STATE_PLAYING && playingState != PlaybackStateCompat.STATE_PAUSED && playingState != PlaybackStateCompat.STATE_STOPPED);
    }

    public boolean isPlaying() {

        return playingState == PlaybackStateCompat.STATE_PLAYING;
    }

    /**
     * Matches the playlist by geo id when the radio is premium and has a geo id other than -1,
     * otherwise by radio id. With a cast device connected, every matching event updates the cast
     * metadata. Locally, action_refresh is sent only when the song's getSg value differs from
     * lastSourceUrl, so repeated events for the same song are dropped.
     */
    @Subscribe
    public void onPlaylistChangedEvent(PlaylistChangedEvent event) {
        if (currentMedia instanceof WebRadios) {
            WebRadios currentRadio = (WebRadios) currentMedia;
            int radioId = currentRadio.isPremium() && currentRadio.getGeoId() != -1 ? currentRadio.getGeoId() : currentRadio.getRadioId();
            if (event.getPlaylist() != null && event.getPlaylist().getId() == radioId) {
                Metadata currentSong = event.getPlaylist().getCurrentMetadata();
                // Building this metadata also reassigns currentPlayingItem through getUrlForRadio,
                // as a side effect.
                MediaMetadataCompat metaData = createRadioSongMetadata(currentSong);
                if (Chromecast.getInstance().isConnected()) {
                    Chromecast.getInstance().updateMetadata(metaData);
                } else if (currentSong != null && currentSong.getSg() != null && !currentSong.getSg().equals(lastSourceUrl)) {
                    lastSourceUrl = currentSong.getSg();
                    sendServiceIntent("action_refresh", metaData, false);
                }
            }
        }
    }


    /**
     * Listeners are de-duplicated through contains; unlike connection listeners, they get no
     * immediate replay of the current position.
     */
    public void addOnProgressListener(OnProgressListener listener) {
        if (!progressListeners.contains(listener))
            progressListeners.add(listener);
    }

    public static NRJPlayer getInstance() {
        return instance;
    }

    // PlayerState machine saving

    private int savedState;

    /**
     * Time in milliseconds of the last drop, OFFLINE event or play start; it anchors the grace
     * window.
     */
    private long stateChangeTime;

    /**
     * getSg value of the last song sent with action_refresh; onPlaylistChangedEvent uses it to
     * skip duplicate refreshes.
     */
    private String lastSourceUrl;


    //-----------------------
    //-----------------------
    // WAZE IC
    //-----------------------
    //-----------------------

    public void connectToWazeIfNeeded() {
        if (BaseApplication.Companion.isWantToConnectToWaze() && WazeAudioSdk.isWazeVersionSupported(context)) {

            MTSAPI apiService = ServiceBuilder.create(MTSAPI.class).build(context.getString(R.string.nrj_base_update_url));

            DefaultProxyApiKt.responseAPiWithCallback(apiService.getWazeGroups(UpdateUtils.getVersionType()), new CustomRetrofitCallBack<ArrayList<WazeGroup>>() {
                @Override
                public void onResponse(@Nullable ArrayList<WazeGroup> response) {
                    if (response != null) {
                        BaseApplication.setWazeGroupe(response);
                        if (wazeAudioSdk == null || !wazeAudioSdk.isConnected()) {
                            // The open-me intent brings MainActivity to the front. The SDK
                            // connection callbacks and the navigation listener both point at this
                            // singleton, whose navigation callbacks re-post each update on the
                            // application bus.
                            wazeAudioSdk = WazeAudioSdk.init(context, new WazeAudioSdkSettings.Builder()
                                    .setOpenMeIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                                    .setThemeColor(context.getColor(R.color.primary))
                                    .build(), NRJPlayer.this);
                            wazeAudioSdk.setNavigationListener(NRJPlayer.this);
                        }
                    }
                }

                @Override
                public void onFail(@NotNull Object response, @NotNull String url) {
                    // Both checks compare exact classes, so only an object whose class is exactly
                    // Throwable or okhttp Response is logged. The snackbar is posted in every
                    // case, and its retry reruns the whole method.
                    if (response.getClass() == Throwable.class) {
                        Log.d("NRJPlayer", "Failure " + ((Throwable) response).getMessage());
                    }
                    if (response.getClass() == Response.class) {
                        Log.d("NRJPlayer", "Failure " + ((Response) response).message());
                    }
                    BaseApplication.Companion.getEventBus().post(new SnackBarEvent(R.string.error_waze_content, R.string.action_retry, v -> onRetryClick(v)));
                }

                private void onRetryClick(View v) {
                    NRJPlayer.this.connectToWazeIfNeeded();
                }
            });
        }
    }

    /**
     * Each navigation callback from Waze is wrapped in its own event type and posted on the
     * application bus, so screens can subscribe without holding the SDK.
     */
    @Override
    public void onInstructionUpdated(WazeSdkConstants.WazeInstructions instruction) {
        BaseApplication.Companion.getEventBus().post(new InstructionUpdated(instruction));

    }

    @Override
    public void onInstructionDistanceUpdated(String distanceLabel, int distanceMeters) {

        BaseApplication.Companion.getEventBus().post(new InstructionDistanceUpdated(distanceLabel, distanceMeters));

    }

    @Override
    public void onStreetNameChanged(String streetName) {

        BaseApplication.Companion.getEventBus().post(new StreetNameChanged(streetName));
    }

    @Override
    public void onNavigationStatusChanged(boolean isNavigationActive) {
        BaseApplication.Companion.getEventBus().post(new NavigationStatusChanged(isNavigationActive));
    }

    @Override
    public void onRoundaboutExitUpdated(int exitAngleDegrees) {
        BaseApplication.Companion.getEventBus().post(new RoundaboutExitUpdated(exitAngleDegrees));
    }

    @Override
    public void onTrafficSideUpdated(boolean rightSide) {
        BaseApplication.Companion.getEventBus().post(new TraficSideUpdated(rightSide));
    }

    //-----------------------
    //-----------------------
    // PLAYER LOGIC
    //-----------------------
    //-----------------------


    private NRJPlayer() {
        // Runs during class initialisation because the instance is created eagerly, so the
        // application bus registration is in place before setContext is ever called.
        BaseApplication.Companion.getEventBus().register(this);
    }


    public void removeOnPlayerConnectionListener(PlayerConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public void removeProgressListener(OnProgressListener listener) {
        progressListeners.remove(listener);
    }

    /**
     * Does something only for a radio whose current song is known for the current slot: the
     * dislike click is tagged first, then sendDislike runs.
     */
    public void dislike() {

        if (currentMedia instanceof WebRadios) {
            Playlist curPlaylist = MetadatasWorker.getPlaylistForRadioId(((WebRadios) currentMedia).getRadioId(), getCurrentSlot());
            Metadata currentSong = curPlaylist == null ? null : curPlaylist.getCurrentMetadata();
            if (currentSong != null) {
                Tag.create().setLevel2(R.integer.NRJLevelMiscLinks).setChapter(R.string.NRJClickChapterPlayer).sendClick(context.getString(R.string.NRJClickActionDislike));
                sendDislike((WebRadios) currentMedia, currentSong);
            }
        }
    }

    /**
     * Tags a like click on the currently playing song
     */
    public void like() {
        // Nothing is tagged for non-radio media, or when no song is known for the radio and its
        // current slot.
        if (currentMedia instanceof WebRadios) {
            Playlist curPlaylist = MetadatasWorker.getPlaylistForRadioId(((WebRadios) currentMedia).getRadioId(), getCurrentSlot());
            Metadata currentSong = curPlaylist == null ? null : curPlaylist.getCurrentMetadata();
            if (currentSong != null) {
                Tag.create().setLevel2(R.integer.NRJLevelMiscLinks).setChapter(R.string.NRJClickChapterPlayer).sendClick(context.getString(R.string.NRJClickActionLike));


            }
        }
    }

    /**
     * Iterated directly in onPlayingProgressEvent and onPlayingCompletionEvent, so adding or
     * removing a listener from inside onProgressChanged would throw
     * ConcurrentModificationException.
     */
    private ArrayList<OnProgressListener> progressListeners = new ArrayList<>();
    private ArrayList<PlayerConnectionListener> connectionListeners = new ArrayList<>();
    /**
     * Records which of the private bus and networkEvents are registered, so stopAndFinish
     * unregisters each only if it is present.
     */
    private HashSet<Object> registeredObjects = new HashSet<>();

    @Subscribe
    public void onSkipToPreviousEvent(SkipToPreviousEvent event) {
        // Skip requests that arrive as bus events go through the same path as a direct call,
        // including the click tag.
        skipToPrevious();
    }

    /**
     * Ignored unless the state is playing. The first progress event with no open tag sends
     * AUDIO_PLAY with the duration in seconds; this is how podcasts and mixtapes get tagged, since
     * play() tags only radios up front. The mixtape track check sits inside the listener loop, so
     * it runs only when at least one listener exists. After the first listener triggers a refresh,
     * currentMixtapeSong already matches, so later listeners do not send it again.
     */
    @Subscribe
    public void onPlayingProgressEvent(PlayingProgressEvent event) {

        if (playingState == PlaybackStateCompat.STATE_PLAYING) {
            if (tag == null) {
                lastMedia = currentMedia;
                tag = Tag.create().sendRichMedia(currentMedia, "AUDIO_PLAY", event.getDuration() / 1000);
            }
            duration = event.getDuration();
            currentPosition = event.getPosition();
            if (progressListeners != null && progressListeners.size() > 0) {
                for (OnProgressListener listener : progressListeners) {
                    if (listener != null) {
                        listener.onProgressChanged(event.getPosition());

                        if (currentMedia instanceof Mixtape) {
                            // Position in milliseconds becomes whole seconds: 125400 ms gives 125,
                            // which getCurrentSong uses to pick the track.
                            int indexSeconds = currentPosition / 1000;
                            MixtapeSong mixtapeSong = ((Mixtape) currentMedia).getCurrentSong(indexSeconds);
                            if (mixtapeSong != null && (currentMixtapeSong == null || !currentMixtapeSong.getTitle().equals(mixtapeSong.getTitle()))) {
                                currentMixtapeSong = mixtapeSong;
                                sendServiceIntent("action_refresh", createMixtapeMetadata((Mixtape) currentMedia), false);
                            }
                        }
                    }
                }
            }
        }
    }

    @Subscribe
    public void onPlayerFallBackEvent(PlayerFallBackEvent event) {

        // A fallback request from the player service moves a radio to its next candidate stream;
        // for other media it is ignored.
        fallbackToNextUrl();
    }

    /**
     * Picks the candidate after the current one. When none is left (an empty list, or maxFallbacks
     * wraps reached), the service is paused and listeners get ERROR_FALLBACKS_FAILED with status
     * 4. Otherwise the metadata worker is re-subscribed, action_play is sent with the first
     * playlist entry as song info, and a PlaylistChangedEvent lets the UI refresh.
     */
    private void fallbackToNextUrl() {
        if (!(currentMedia instanceof WebRadios)) {
            return;
        }


        currentPlayingItem = getFallbackUrlForRadio((WebRadios) currentMedia, currentPlayingItem);

        if (currentPlayingItem == null) {

            Intent intent = new Intent(context, NRJPlayerService.class);
            intent.setAction("action_pause");
            context.startService(intent);
            notifyFallbacksFailed();
            return;
        }

        // Debug event carrying the newly chosen stream candidate.
        BaseApplication.Companion.getEventBus().post(new DEBUGEvent(currentPlayingItem));


        releasePlayer();

        // Mise à jour Workmanager
        MetadatasWorker.subscribe(context, ((WebRadios) currentMedia).getRadioId(), getCurrentSlot(), true);


        Playlist curPlaylist = MetadatasWorker.getPlaylistForRadioId(((WebRadios) currentMedia).getRadioId(), getCurrentSlot());
        Metadata currentSong = curPlaylist == null || curPlaylist.getMetadatas().size() <= 0 ? null : curPlaylist.getMetadatas().get(0);
        // When nextUrlIndex is null, getUrlForRadio returns currentPlayingItem unchanged, so the
        // fallback chosen above becomes __SOURCE__. When a slot is selected, the slot's URL is
        // looked up again instead.
        MediaMetadataCompat metaData = createRadioSongMetadata(currentSong);
        sendServiceIntent("action_play", metaData, false);

        BaseApplication.Companion.getEventBus().post(new PlaylistChangedEvent(MetadatasWorker.getPlaylistForRadioId(((WebRadios) currentMedia).getRadioId(), getCurrentSlot())));

    }

    /**
     * The end of a jingle played over the current media brings that media back. Otherwise only
     * podcasts and mixtapes react: position goes back to 0, listeners are told, and playback
     * stops. A podcast is marked as read after stop. Radio completion is ignored.
     */
    @Subscribe
    public void onPlayingCompletionEvent(PlayingCompletionEvent event) {
        // play(false) replays currentMedia through the full play path, which also resets
        // resumeAfterJingle, so the jingle completion is handled only once.
        if (resumeAfterJingle) {
            play(false);
            return;
        }
        if (currentMedia instanceof PodcastEpisode) {
            currentPosition = 0;
            if (progressListeners != null && progressListeners.size() > 0) {
                for (OnProgressListener listener : progressListeners) {
                    if (listener != null) {
                        listener.onProgressChanged(currentPosition);
                    }
                }
            }
            // The stop intent goes out before the episode is recorded as read in SharedUtils.
            stop();
            SharedUtils.getInstance(context).addReadedPodcast((PodcastEpisode) currentMedia);
        }

        if (currentMedia instanceof Mixtape) {

            currentPosition = 0;

            if (progressListeners != null && progressListeners.size() > 0) {
                for (OnProgressListener listener : progressListeners) {
                    if (listener != null) {
                        listener.onProgressChanged(currentPosition);
                    }
                }
            }
            stop();
        }
    }

    /**
     * The comparison with the old playingState has to happen before it is overwritten. Coming back
     * to playing from paused or error reports status 1 to listeners.
     */
    @Subscribe
    public void onPlayingEvent(PlayingEvent event) {

        // back to playing (3) from paused (2) or error (7)
        if ((playingState == PlaybackStateCompat.STATE_PAUSED || playingState == PlaybackStateCompat.STATE_ERROR) && event.getState() == PlaybackStateCompat.STATE_PLAYING) {
            notifyConnected();
        }

        playingState = event.getState();

        // A stop closes the open tag with stopRichMedia and clears it, so the next playback opens
        // a new AUDIO_PLAY tag.
        if (playingState == PlaybackStateCompat.STATE_STOPPED) {
            if (getCurrentMedia() != null && tag != null) {
                tag.stopRichMedia();
                tag = null;
            }
        } else if (playingState == PlaybackStateCompat.STATE_PAUSED && getCurrentMedia() != null && tag != null && ((previousMedia == null && getMediaKey(currentMedia).equals(getMediaKey(lastMedia))) ||
                currentMedia instanceof WebRadios || currentMedia instanceof Mixtape || currentMedia instanceof PodcastEpisode)) {
            // AUDIO_PAUSE is sent and the tag is dropped at once, so the first progress event
            // after resuming sends a fresh AUDIO_PLAY.
            tag = Tag.create().sendRichMedia(getCurrentMedia(), "AUDIO_PAUSE", getDuration() / 1000);
            tag = null;
        }

        // Posted for every PlayingEvent, whether or not the state actually changed.
        BaseApplication.Companion.getEventBus().post(new PlayingStateChangeEvent(isPlaying()));

    }

    /**
     * Receives the playback position in milliseconds, or 0 when a podcast or mixtape completes.
     */
    public interface OnProgressListener {
        void onProgressChanged(int progress);
    }


    /**
     * The no-argument Handler constructor uses the Looper of the current thread, so reconnect
     * checks run on the thread that first loaded NRJPlayer.
     */
    private final Handler handler = new Handler();

    /**
     * Held as one Runnable instance so hasCallbacks and removeCallbacks can match the one that was
     * posted.
     */
    private final Runnable reconnectRunnable = this::onReconnectTimeout;

    /**
     * Starts at 1 (connected); the notify methods and flagUserNotified are the only code that
     * changes it.
     */
    private int connectionStatus = 1;

    /**
     * Stores the context and builds a private Otto bus wrapped for NetworkEvents. This object is
     * registered on that bus before networkEvents.register() starts monitoring, so connectivity
     * events posted from then on reach onConnectivityChanged. Both objects are recorded for
     * stopAndFinish.
     */
    public void setContext(Context context) {

        this.context = context;
        bus = new Bus();
        networkEvents = new NetworkEvents(context, wrapBus(bus));
        bus.register(this);
        registeredObjects.add(bus);
        networkEvents.register();
        registeredObjects.add(networkEvents);
    }

    /**
     * Plays media that is not flagged as coming from a suggestion; radios is the optional skip
     * order.
     */
    public void play(Media toPlay, ArrayList<WebRadios> radios, boolean override) {
        this.play(toPlay, false, radios, override);
    }

    /**
     * Central start routine. It stamps playing state, tags AUDIO_STOP for the media being left,
     * resets the per-media counters when the media changes, clears the chosen stream and mixtape
     * track, posts MediaChangeEvent, then dispatches by type. Only radios get their AUDIO_PLAY tag
     * here; radioList is kept only when a non-empty list is passed in.
     */
    public void play(Media toPlay, boolean radio, ArrayList<WebRadios> radios, Boolean override) {
        resumeAfterJingle = false;
        markPlaying();
        fromSuggestion = radio;
        previousMedia = currentMedia;
        // At this point currentMedia still holds the old radio and nextUrlIndex its old slot, so
        // this unsubscribe must come before both are reset further down.
        if (null != previousMedia && previousMedia instanceof WebRadios && !previousMedia.equals(toPlay)) {
            //Si media différent du précédent, on stop le fetch des metadata
            MetadatasWorker.unsubscribe(((WebRadios) currentMedia).getRadioId(), getCurrentSlot());
        }
        // AUDIO_STOP is sent only when the keys differ. Replaying the same radio (same name) sends
        // no stop tag, while switching from a radio to a podcast does.
        if (previousMedia != null) {
            if (!getMediaKey(toPlay).equals(getMediaKey(previousMedia))) {
                if (tag != null) tag = null;
                Tag.create().sendRichMedia(previousMedia, "AUDIO_STOP", getDuration() / 1000);
            }
        } else if (currentMedia != null && getMediaKey(toPlay).equals(getMediaKey(toPlay))) {
        } else if (currentMedia != null) {
            // The open tag is dropped before the stop tag for the current media is sent.
            if (tag != null) tag = null;
            Tag.create().sendRichMedia(getCurrentMedia(), "AUDIO_STOP", getDuration() / 1000);
        }


        // Si on load une autre webradio on reset à 0
        if (this.currentMedia == null || !this.currentMedia.equals(toPlay)) {
            // Restarting the same media keeps the selected slot and the fallback tally; different
            // media starts from the main stream with no fallbacks counted.
            nextUrlIndex = null;
            fallbackCount = 0;
        }
        this.currentMedia = toPlay;
        // Because duration is 0 here, the radio AUDIO_PLAY tag below reports 0 / 1000 = 0 seconds.
        duration = 0;

        // Clearing the stream makes getUrlForRadio choose afresh: the first candidate for the main
        // stream, or the selected slot's URL.
        currentPlayingItem = null;
        currentMixtapeSong = null;
        BaseApplication.Companion.getEventBus().post(new MediaChangeEvent());
        releasePlayer();

        // Reset the list of webRadios; it is only kept when a list is passed in.
        this.radioList = null;

        if (currentMedia instanceof WebRadios) {
            // List used by skipToNext / skipToPrevious
            if (radios != null && radios.size() > 0) this.radioList = radios;

            // Only radios started from a suggestion are remembered as such in BaseApplication.
            if (fromSuggestion)
                BaseApplication.setLastListenedFromSuggestionRadio((WebRadios) currentMedia);
            lastMedia = toPlay;
            // Live radios are tagged right away; podcasts and mixtapes wait for their first
            // progress event.
            tag = Tag.create().sendRichMedia(toPlay, "AUDIO_PLAY", getDuration() / 1000);
            // A color of -1 means the radio has none, so the app default color is used.
            if (((WebRadios) currentMedia).getColor() != -1) {
                BaseApplication.setcurrentColor(((WebRadios) currentMedia).getColor());
            } else {
                BaseApplication.setcurrentColor(BaseApplication.getDefaultColor());

            }
            // The radio id is persisted before playback starts, so it is saved even when playRadio
            // finds no playable URL.
            SharedUtils.getInstance(context).setLastListenedRadio(((WebRadios) currentMedia).getRadioId());
            playRadio((WebRadios) currentMedia, override);
        } else if (toPlay instanceof PodcastEpisode) {
            // Podcasts always use the fixed podcast player color.
            BaseApplication.setcurrentColor(ContextCompat.getColor(context, R.color.podcast_player_color));
            playPodcast((PodcastEpisode) toPlay, override);
        } else if (toPlay instanceof Mixtape) {
            Mixtape toPlayMixtape = (Mixtape) toPlay;
            // The mixtape takes its parent radio's color when the radio is known, and the podcast
            // color otherwise.
            WebRadios mixtapeRadio = BaseApplication.getRadioById(toPlayMixtape.getRadioId());
            if (mixtapeRadio != null) {
                BaseApplication.setcurrentColor(mixtapeRadio.getColor());
            } else {
                BaseApplication.setcurrentColor(ContextCompat.getColor(context, R.color.podcast_player_color));
            }
            playMixtape(toPlayMixtape, override);
        }
    }

    /**
     * Cycles through the radio's "next" slots: null, 0, 1 and so on up to the last index, then
     * back to null. With 2 next URLs the order is null → 0 → 1 → null. Metadata is unsubscribed
     * before the index changes because getCurrentSlot depends on it. Returning to null also clears
     * currentPlayingItem so that the main stream is chosen instead of the slot URL.
     */
    public void next() {
        if (currentMedia instanceof WebRadios && ((WebRadios) currentMedia).hasNext()) {

            WebRadios currentRadio = (WebRadios) currentMedia;
            MetadatasWorker.unsubscribe(((WebRadios) currentMedia).getRadioId(), getCurrentSlot());
            if (nextUrlIndex == null) {
                nextUrlIndex = 0;
            } else {
                if (nextUrlIndex == currentRadio.getNextAACURLs().size() - 1) {
                    nextUrlIndex = null;
                    currentPlayingItem = null; // force reset player
                } else {
                    nextUrlIndex++;
                }
            }
            playRadio(currentRadio, false);
            BaseApplication.Companion.getEventBus().post(new MediaChangeEvent());


        }
    }

    /**
     * Plays with no skip list and no forced restart, which also clears radioList.
     */
    public void play(Media toPlay) {
        this.play(toPlay, null, false);
    }

    /**
     * Replays the current media, not flagged as coming from a suggestion.
     */
    public void play(Boolean forceRestart) {
        play(false, forceRestart);
    }

    /**
     * The existing radioList is passed through, so replaying keeps the skip order.
     */
    public void play(boolean taggedAsFromSuggestion, Boolean forceRestart) {
        fromSuggestion = taggedAsFromSuggestion;
        if (currentMedia != null)
            play(taggedAsFromSuggestion, radioList, forceRestart);
    }

    /**
     * Does nothing when no media is set; otherwise it restarts currentMedia through the full play
     * path.
     */
    public void play(boolean taggedAsFromSuggestion, ArrayList<WebRadios> radios, Boolean forceRestart) {
        fromSuggestion = taggedAsFromSuggestion;
        if (currentMedia != null) play(currentMedia, taggedAsFromSuggestion, radios, forceRestart);
    }

    protected void releasePlayer() {

    }

    /**
     * PAUSE
     * <p>
     * Pauses the current media
     */
    public void pause() {
        // markPaused comes first so that a returning network does not auto-resume playback the
        // user paused.
        markPaused();
        if (Chromecast.getInstance().isConnected()) {
            Chromecast.getInstance().pause();
        } else {
            Intent intent = new Intent(context, NRJPlayerService.class);

            if (currentMedia instanceof WebRadios) {
                intent.setAction("action_pause");
            } else {
                intent.setAction("action_pause");
            }
            // Any exception from startService is caught and dropped; the OblenoEvent below is
            // posted either way.
            try {
                context.startService(intent);
            } catch (Exception ignore) {

            }
        }

        OblenoEvent ev = new OblenoEvent(false);

        BaseApplication.Companion.getEventBus().post(ev);
    }

    /**
     * STOP
     * <p>
     * Stops the current media
     */
    public void stop() {
        // Unlike pause, stop leaves savedState untouched.
        if (Chromecast.getInstance().isConnected()) {
            Chromecast.getInstance().stop();
        } else {
            Intent intent = new Intent(context, NRJPlayerService.class);
            intent.setAction("action_stop");
            try {
                context.startService(intent);
            } catch (Exception ignore) {
            }
        }
        OblenoEvent ev = new OblenoEvent(false);
        BaseApplication.Companion.getEventBus().post(ev);
    }

    /**
     * SEEK TO
     * <p>
     * Moves to the supplied time on the current media
     *
     * @param position The time to move to
     */
    public void seekTo(int position) {
        // With a cast device connected, the position goes to the cast session; otherwise it
        // travels in the action_seekto_position extra.
        if (Chromecast.getInstance().isConnected()) {
            Chromecast.getInstance().seekTo(position);
        } else {
            Intent intent = new Intent(context, NRJPlayerService.class);
            intent.setAction("action_seekto");
            intent.putExtra("action_seekto_position", position);
            try {
                context.startService(intent);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * STOP and FINISH
     * <p>
     * Stops the current media, unregisters the network listeners and kills the player service
     */
    public void stopAndFinish() {
        // The network listener and the private bus are unregistered before shutting down, so a
        // connectivity event cannot restart playback while the service is being killed. The
        // application bus registration made in the constructor stays in place.
        if (networkEvents != null && registeredObjects.contains(networkEvents)) {
            networkEvents.unregister();
            registeredObjects.remove(networkEvents);
        }

        if (bus != null && registeredObjects.contains(bus)) {
            bus.unregister(this);
            registeredObjects.remove(bus);
        }

        if (Chromecast.getInstance().isConnected()) {
            Chromecast.getInstance().stop();
            Chromecast.getInstance().shutdownApplication();
        } else {
            Intent intent = new Intent(context, NRJPlayerService.class);
            intent.setAction("action_kill");
            try {
                context.startService(intent);
            } catch (Exception ignore) {
            }
        }
        OblenoEvent ev = new OblenoEvent(false);
        BaseApplication.Companion.getEventBus().post(ev);
    }

    /**
     * Cancelling a CountDownTimer prevents its onFinish, so playback is not stopped; the static
     * field is cleared so isCountDownRunning returns false.
     */
    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public boolean isCountDownRunning() {
        return countDownTimer != null;
    }

    /**
     * Replaces any running timer. Its tick interval is 10 ms, so CountDownTimerTickEvent is posted
     * roughly every 10 ms; for example, timeToTick 1800000 gives a 30-minute timer.
     */
    public void startCountDownTimer(long timeToTick) {
        cancelCountDownTimer();
        countDownTimer = new SleepTimer(timeToTick, 10);
        countDownTimer.start();
    }

    /**
     * The current media is paused, the jingle is sent to the service, then, once the jingle has
     * ended, play(false) restarts the current media if it was playing.
     */
    public void playJingle() {
        // The flag is computed before pause(), because pause changes the state this test reads.
        // The jingle's __SOURCE__ is the raw resource id written as a decimal string.
        boolean wasPlaying = false;
        if (currentMedia != null && playingState == PlaybackStateCompat.STATE_PLAYING) {
            pause();
            wasPlaying = true;
        }
        MediaMetadataCompat metaData = createJingleMetadata(String.valueOf(R.raw.jingle_push_a));
        sendServiceIntent("action_play", metaData, false);
        resumeAfterJingle = wasPlaying;
    }

    /**
     * Skip back to the previous NRJRadio or podcast episode.
     */
    public void skipToPrevious() {

        // The current radio is found by case-insensitive name and the one before it is played,
        // wrapping from the first to the last. With 4 radios and the current one at index 0, index
        // -1 selects radios.get(3). The same list is passed on so the order survives.
        if (currentMedia instanceof WebRadios) {
            ArrayList<WebRadios> radios = radioList != null ? radioList : BaseApplication.getAllWebRadios();
            for (int i = 0; radios != null && i < radios.size(); i++) {
                if (radios.get(i).getName() != null && ((WebRadios) currentMedia).getName() != null && radios.get(i).getName().equalsIgnoreCase(((WebRadios) currentMedia).getName())) {
                    int index = i - 1;
                    WebRadios previousRadio = radios.get(index < 0 ? radios.size() - 1 : index);
                    play(previousRadio, radios, false);
                    break;
                }
            }
        } else if (currentMedia instanceof PodcastEpisode) {
            // The target is the episode at the following index of getEpisodes(), wrapping to 0;
            // when the current episode is not found, indexOf returns -1 and index 0 is played. The
            // podcast reference is copied onto the target before playing.
            ArrayList<PodcastEpisode> episodes = ((PodcastEpisode) currentMedia).getPodcast().getEpisodes();
            PodcastEpisode target;
            if (episodes != null && episodes.size() > 0) {
                int index = episodes.indexOf(currentMedia) + 1;
                target = episodes.get(index <= episodes.size() - 1 ? index : 0);
                target.setPodcast(((PodcastEpisode) currentMedia).getPodcast());
                play(target);
            }
        } else if (currentMedia instanceof Mixtape) {
            // The current mixtape is found by local URL, and the last match wins. With no match
            // the index stays 0, becomes -1 and wraps to the last mixtape.
            ArrayList<Mixtape> mixtapes = SharedUtils.getInstance(context).getMixtapes();
            int mediaIndex = 0;
            if (mixtapes != null && mixtapes.size() > 0) {
                for (int i = 0; i < mixtapes.size(); i++) {
                    if (mixtapes.get(i).getLocalUrl().equals(((Mixtape) currentMedia).getLocalUrl())) {
                        mediaIndex = i;
                    }
                }
                mediaIndex = mediaIndex - 1;
                play(mixtapes.get(mediaIndex < 0 ? mixtapes.size() - 1 : mediaIndex));
            }
        }

        // The click is tagged even when no media was set or nothing was played.
        Tag.create().setLevel2(R.integer.NRJLevelMiscLinks).setChapter(R.string.NRJClickChapterPlayer).sendClick(context.getString(R.string.NRJClickActionPrevious));
    }

    /**
     * Skip to the next NRJRadio, podcast episode or mixtape.
     */
    public void skipToNext() {
        if (currentMedia instanceof WebRadios) {
            // The next radio by case-insensitive name is played, wrapping from the last to index
            // 0. When no radio matches the name, nothing plays.
            ArrayList<WebRadios> radios = radioList != null ? radioList : BaseApplication.getAllWebRadios();
            if (radios != null) {
                for (int i = 0; i < radios.size(); i++) {
                    WebRadios imedia = radios.get(i);
                    if (imedia.getName() != null && ((WebRadios) currentMedia).getName() != null && imedia.getName().equalsIgnoreCase(((WebRadios) currentMedia).getName())) {
                        int index = i + 1;
                        WebRadios nextRadio = radios.get((index > radios.size() - 1) ? 0 : index);
                        play(nextRadio, radios, false);
                        break;
                    }
                }
            }
        } else if (currentMedia instanceof PodcastEpisode) {
            ArrayList<PodcastEpisode> episodes = ((PodcastEpisode) currentMedia).getPodcast().getEpisodes();
            PodcastEpisode target;
            if (episodes != null && episodes.size() > 0) {
                // The target is the episode at the preceding index. When the current episode is
                // not found, -1 - 1 = -2 wraps to the last episode.
                int index = episodes.indexOf(currentMedia) - 1;
                target = episodes.get(index < 0 ? episodes.size() - 1 : index);
                target.setPodcast(((PodcastEpisode) currentMedia).getPodcast());
                play(target);
            }
        } else if (currentMedia instanceof Mixtape) {
            ArrayList<Mixtape> mixtapes = SharedUtils.getInstance(context).getMixtapes();
            if (mixtapes != null && mixtapes.size() > 0) {
                int mediaIndex = 0;
                for (int i = 0; i < mixtapes.size(); i++) {
                    if (mixtapes.get(i).getLocalUrl().equals(((Mixtape) currentMedia).getLocalUrl())) {
                        mediaIndex = i;
                    }
                }
                // With no local URL match, mediaIndex goes from 0 to 1, or wraps to 0 when only
                // one mixtape exists.
                mediaIndex = mediaIndex + 1;
                play(mixtapes.get(mediaIndex <= mixtapes.size() - 1 ? mediaIndex : 0));
            }
        }
        Tag.create().setLevel2(R.integer.NRJLevelMiscLinks).setChapter(R.string.NRJClickChapterPlayer).sendClick(context.getString(R.string.NRJClickActionNext));
    }


    @Subscribe
    public void onIcyMetadataFoundEvent(IcyMetadataFoundEvent event) {

        // The unique work name "metadata" with REPLACE cancels any pending or running fetch before
        // enqueueing a new one, so bursts of ICY events leave a single metadata request.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MetadatasWorker.class).build();
        WorkManager.getInstance(context).enqueueUniqueWork("metadata", ExistingWorkPolicy.REPLACE, request);


    }


    @Subscribe
    public void onConnectivityChanged(ConnectivityChanged event) {
        // Listeners hear about the connection first, whether or not playback resumes. Playback is
        // restarted with force only when the drop fell inside the grace window while playing and
        // the player now sits paused, stopped or in error.
        if (event.getConnectivityStatus() == ConnectivityStatus.MOBILE_CONNECTED || event.getConnectivityStatus() == ConnectivityStatus.WIFI_CONNECTED) {
            notifyConnected();
            if (!isRecentlyDisconnected()) {
                return;
            }
            // resume when paused (2), stopped (1) or in error (7)
            if (getCurrentMedia() != null && (getPlayingState() == PlaybackStateCompat.STATE_PAUSED || getPlayingState() == PlaybackStateCompat.STATE_STOPPED || getPlayingState() == PlaybackStateCompat.STATE_ERROR)) {
                // play(true) resolves to play(Boolean forceRestart), so the current media restarts
                // with a forced reload and is not flagged as a suggestion.
                play(true);
            }
        }
        // The state and time are saved at the moment the device goes offline, which is what the
        // grace check on reconnection compares against.
        if (event.getConnectivityStatus() == ConnectivityStatus.OFFLINE) {
            savedState = getPlayingState();
            stateChangeTime = System.currentTimeMillis();
        }
    }



    /**
     * Snackbar retry action; it reruns the whole dislike path.
     */
    private void onDislikeClick(View view) {
        dislike();
    }

    /**
     * A jingle carries only the type marker and its source; no title, logo or media id is set.
     */
    private MediaMetadataCompat createJingleMetadata(String jingleSource) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString("CUSTOM_MEDIA_TYPE_WEBRADIO", "CUSTOM_MEDIA_TYPE_JINGLE");
        builder.putString("__SOURCE__", jingleSource);
        return builder.build();
    }

    /**
     * Mixtape metadata with its local file as source and the media id taken from hashCode. Track
     * fields come from currentPosition, converted to whole seconds. Duration is given in seconds
     * and stored in milliseconds: 3600 becomes 3600000. The track artist goes into ALBUM while
     * ARTIST is left blank.
     */
    private MediaMetadataCompat createMixtapeMetadata(Mixtape mixtape) {

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

        builder.putString("CUSTOM_MEDIA_TYPE_WEBRADIO", "CUSTOM_MEDIA_TYPE_MIXTAPE");

        builder.putString("__SOURCE__", mixtape.getLocalUrl());
        builder.putString("__LOGO__", "logo_podcast.png");
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(mixtape.hashCode()));


        MixtapeSong mediaSong = mixtape.getCurrentSong(currentPosition / 1000);
        if (mediaSong != null) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mixtape.getDuration() * 1000L);

            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, mediaSong.getArtist());
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, mediaSong.getCover());
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, mediaSong.getTitle());
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "");
        }

        return builder.build();
    }

    /**
     * The episode duration in seconds is stored in milliseconds. Building this metadata also posts
     * a PlaylistChangedEvent with an empty Playlist, as a side effect of the call.
     */
    private MediaMetadataCompat createPodcastMetadata(PodcastEpisode podcastEpisode) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

        builder.putString("CUSTOM_MEDIA_TYPE_WEBRADIO", "CUSTOM_MEDIA_TYPE_PODCAST");

        builder.putString("__SOURCE__", podcastEpisode.getUrl());

        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, podcastEpisode.getThumbnail());

        builder.putString("__LOGO__", podcastEpisode.getThumbnail());

        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, podcastEpisode.getDuration() * 1000L);

        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(podcastEpisode.getId()));

        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, podcastEpisode.getPodcast().getTitle());
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, podcastEpisode.getThumbnail());
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, podcastEpisode.getTitle());
        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "");

        BaseApplication.Companion.getEventBus().post(new PlaylistChangedEvent(new Playlist()));


        return builder.build();
    }

    /**
     * Both isGeo and isHD return false until a stream candidate has been chosen.
     */
    public boolean isGeo() {
        return currentPlayingItem != null && currentPlayingItem.isGeo();
    }

    public boolean isHD() {
        return currentPlayingItem != null && currentPlayingItem.isHD();
    }

    /**
     * Radio metadata without song details, sent to the cast device by playRadio. Premium radios
     * that have a geo radio are identified by geo id and geo claim; all others by radio id and
     * claim.
     */
    private MediaMetadataCompat createRadioMetadata() {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

        builder.putString("CUSTOM_MEDIA_TYPE_WEBRADIO", "CUSTOM_MEDIA_TYPE_WEBRADIO");

        // Reassigning currentPlayingItem here, before the logo lookup, matters because isHD() on
        // the next line reads it.
        currentPlayingItem = getUrlForRadio((WebRadios) currentMedia, nextUrlIndex, currentPlayingItem);
        if (currentPlayingItem != null) {
            builder.putString("__SOURCE__", currentPlayingItem.getUrl());

            builder.putString("__MIME__", currentPlayingItem.getMimeType());
        }

        // The HD logo is used only when the chosen stream is HD and the radio has a non-empty HD
        // logo; otherwise the standard logo is used.
        String radioPicsurl = BaseApplication.Companion.getRadioPicsurl(getInstance().isHD() && ((WebRadios) currentMedia).getLogoHD() != null && ((WebRadios) currentMedia).getLogoHD().length() > 0 ? ((WebRadios) currentMedia).getLogoHD() : ((WebRadios) currentMedia).getLogo());

        builder.putString("__LOGO__", radioPicsurl);
        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, radioPicsurl);


        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, ((WebRadios) currentMedia).getName());
        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "subtitle");

        if (((WebRadios) currentMedia).isPremium() && ((WebRadios) currentMedia).hasGeoRadio()) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(((WebRadios) currentMedia).getGeoId()));
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, ((WebRadios) currentMedia).getGeoClaim());
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, ((WebRadios) currentMedia).getGeoClaim());
        } else {
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(((WebRadios) currentMedia).getRadioId()));
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, ((WebRadios) currentMedia).getClaim());
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, ((WebRadios) currentMedia).getClaim());
        }
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, ((WebRadios) currentMedia).getName());
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, radioPicsurl);

        return builder.build();
    }

    /**
     * Radio metadata for the local service. The source and logo are chosen as in
     * createRadioMetadata, and song fields are added only when a song is known. The subtitle joins
     * title and artist with a hyphen, for example "Song-Artist".
     */
    private MediaMetadataCompat createRadioSongMetadata(Metadata mediaSong) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

        builder.putString("CUSTOM_MEDIA_TYPE_WEBRADIO", "CUSTOM_MEDIA_TYPE_WEBRADIO");

        currentPlayingItem = getUrlForRadio((WebRadios) currentMedia, nextUrlIndex, currentPlayingItem);

        if (currentPlayingItem != null) {
            builder.putString("__SOURCE__", currentPlayingItem.getUrl());
            builder.putString("__MIME__", currentPlayingItem.getMimeType());
        }
        builder.putString("__LOGO__", BaseApplication.Companion.getRadioPicsurl(getInstance().isHD() && ((WebRadios) currentMedia).getLogoHD() != null && ((WebRadios) currentMedia).getLogoHD().length() > 0 ? ((WebRadios) currentMedia).getLogoHD() : ((WebRadios) currentMedia).getLogo()));

        if (((WebRadios) currentMedia).isPremium() && ((WebRadios) currentMedia).hasGeoRadio()) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(((WebRadios) currentMedia).getGeoId()));
        } else {
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(((WebRadios) currentMedia).getRadioId()));
        }
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, ((WebRadios) currentMedia).getName());

        if (mediaSong != null) {
            String songImageUrl = BaseApplication.getSongPicsUrl(mediaSong.getCoverImage());
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mediaSong.getArtistName());

            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, songImageUrl);
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, mediaSong.getTitle());
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, songImageUrl);
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, ((WebRadios) currentMedia).getName());
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, mediaSong.getTitle() + "-" + mediaSong.getArtistName());
        }
        return builder.build();
    }

    /**
     * Because overrideLastLoadedMedia is a Boolean object, Java picks the Serializable overload of
     * putExtra, so a null value is stored as it is rather than being unboxed.
     */
    private void sendServiceIntent(String action, MediaMetadataCompat mediaMetadataCompat, Boolean overrideLastLoadedMedia) {
        Intent intent = new Intent(context, NRJPlayerService.class);
        intent.setAction(action);
        intent.putExtra("PLAY_MEDIA_METADATA", mediaMetadataCompat);
        intent.putExtra("PLAY_FORCE_RESTART", overrideLastLoadedMedia);
        try {
            context.startService(intent);
        } catch (Exception ignore) {
        }
    }

    /**
     * A connected cast application is shut down first, because mixtapes are always sent to the
     * local service.
     */
    private void playMixtape(Mixtape mixtape, Boolean overrideLastLoadedMedia) {

        MediaMetadataCompat metaData = createMixtapeMetadata(mixtape);

        if (Chromecast.getInstance().isConnected()) {
            Chromecast.getInstance().shutdownApplication();
        }
        sendServiceIntent("action_play", metaData, overrideLastLoadedMedia);
    }

    private void playPodcast(PodcastEpisode podcastEpisode, Boolean overrideLastLoadedMedia) {
        // The episode's URL is rewritten in place with stat parameters before its metadata is
        // built, so getMediaKey later sees the rewritten URL.
        podcastEpisode.setUrl(SettingsUtils.addStatToPodcastUrl(podcastEpisode.getUrl()));
        MediaMetadataCompat metaData = createPodcastMetadata(podcastEpisode);

        if (Chromecast.getInstance().isConnected())
            Chromecast.getInstance().play(metaData);
        else
            sendServiceIntent("action_play", metaData, overrideLastLoadedMedia);
    }

    private void playRadio(WebRadios webRadios, Boolean overrideLastLoadedMedia) {
        currentPlayingItem = getUrlForRadio((WebRadios) currentMedia, nextUrlIndex, currentPlayingItem);
        // The metadata worker is subscribed before the null check, so playlist polling runs even
        // when the radio has no playable URL and no play intent is sent.
        MetadatasWorker.subscribe(context, ((WebRadios) currentMedia).getRadioId(), getCurrentSlot(), true);
        if (currentPlayingItem == null) return;
        SharedUtils.getInstance(context).saveLastWebRadio(webRadios.getName());
        ShortcutUtils.generateShortcut(BaseApplication.Companion.getContext());
        ShortcutUtils.reportPlayUsed(context);
        BaseApplication.Companion.getEventBus().post(new ShortcutRadio(webRadios.getName()));


        Playlist curPlaylist = MetadatasWorker.getPlaylistForRadioId(webRadios.getRadioId(), getCurrentSlot());

        Metadata currentSong = curPlaylist == null || curPlaylist.getMetadatas().size() <= 0 ? null : curPlaylist.getMetadatas().get(0);

        MediaMetadataCompat metaData = createRadioSongMetadata(currentSong);

        // The cast device gets station-level metadata, while the local service gets metadata with
        // the current song.
        if (Chromecast.getInstance().isConnected())
            Chromecast.getInstance().play(createRadioMetadata());
        else
            sendServiceIntent("action_play", metaData, overrideLastLoadedMedia);
    }

    /**
     * Create a list of PlayingItem objects from a radio and it broadcasting formats.
     *
     * @param webRadios radio to parse
     * @return list of playingItems
     */
    @NonNull
    private static ArrayList<PlayingItem> buildPlayingItems(WebRadios webRadios) {
        // Candidates are built in this order: geo HD AAC, geo 64k AAC, geo 128k MP3, HD AAC, 64k
        // AAC, 128k MP3, then each "next" AAC URL followed by its MP3 URL. The HD entries appear
        // only when listening quality is HIGH, and empty URLs are skipped. Example: a radio with
        // only 64k AAC and 128k MP3 gives [aac, mp3]. Each URL goes through convertUrlToObleNoUrl,
        // while sourceUrl keeps the raw value used for comparisons.
        ArrayList<PlayingItem> playableUrls = new ArrayList<>();

        boolean isHD = SharedUtils.getInstance(BaseApplication.Companion.getContext()).getListeningQuality() == SharedUtils.HIGH;

        if (isHD && !TextUtils.isEmpty(webRadios.getGeoUrlHdAac())) {
            PlayingItem playingItem = new PlayingItem();
            playingItem.setIsHD(true);
            playingItem.setUrl(SettingsUtils.convertUrlToObleNoUrl(webRadios.getGeoUrlHdAac(), webRadios.getAwparams()));
            playingItem.setSourceUrl(webRadios.getGeoUrlHdAac());
            playingItem.setMimeType("audio/aac");
            playableUrls.add(playingItem);
        }
        if (!TextUtils.isEmpty(webRadios.getGeoUrl64kAac())) {
            PlayingItem playingItem = new PlayingItem();
            playingItem.setUrl(SettingsUtils.convertUrlToObleNoUrl(webRadios.getGeoUrl64kAac(), webRadios.getAwparams()));
            playingItem.setSourceUrl(webRadios.getGeoUrl64kAac());
            playingItem.setMimeType("audio/aac");
            playableUrls.add(playingItem);
        }
        if (!TextUtils.isEmpty(webRadios.getGeoUrl128kMp3())) {
            PlayingItem playingItem = new PlayingItem();
            playingItem.setUrl(SettingsUtils.convertUrlToObleNoUrl(webRadios.getGeoUrl128kMp3(), webRadios.getAwparams()));
            playingItem.setSourceUrl(webRadios.getGeoUrl128kMp3());
            playingItem.setMimeType("audio/mpeg");
            playableUrls.add(playingItem);
        }
        if (isHD && !TextUtils.isEmpty(webRadios.getUrlHdAac())) {
            PlayingItem playingItem = new PlayingItem();
            playingItem.setIsHD(true);
            playingItem.setUrl(SettingsUtils.convertUrlToObleNoUrl(webRadios.getUrlHdAac(), webRadios.getAwparams()));
            playingItem.setSourceUrl(webRadios.getUrlHdAac());
            playingItem.setMimeType("audio/aac");
            playableUrls.add(playingItem);
        }
        if (!TextUtils.isEmpty(webRadios.getUrl64kAac())) {
            PlayingItem playingItem = new PlayingItem();
            playingItem.setUrl(SettingsUtils.convertUrlToObleNoUrl(webRadios.getUrl64kAac(), webRadios.getAwparams()));
            playingItem.setSourceUrl(webRadios.getUrl64kAac());
            playingItem.setMimeType("audio/aac");
            playableUrls.add(playingItem);
        }
        if (!TextUtils.isEmpty(webRadios.getUrl128kMp3())) {
            PlayingItem playingItem = new PlayingItem();
            playingItem.setUrl(SettingsUtils.convertUrlToObleNoUrl(webRadios.getUrl128kMp3(), webRadios.getAwparams()));
            playingItem.setSourceUrl(webRadios.getUrl128kMp3());
            playingItem.setMimeType("audio/mpeg");
            playableUrls.add(playingItem);
        }


        if (webRadios.hasNext()) {
            for (int j = 0; j < webRadios.getNextAACURLs().size(); j++) {
                PlayingItem playingItem = new PlayingItem();
                playingItem.setIsHD(false);
                playingItem.setUrl(SettingsUtils.convertUrlToObleNoUrl(webRadios.getNextAACURLs().get(j), webRadios.getAwparams()));
                playingItem.setSourceUrl(webRadios.getNextAACURLs().get(j));
                playingItem.setMimeType("audio/aac");
                playableUrls.add(playingItem);

                // A "next" slot gets an MP3 entry only when the MP3 list has a URL at the same
                // index.
                if (j < webRadios.getNextMP3URLs().size()) {
                    PlayingItem playingItem2 = new PlayingItem();
                    playingItem2.setIsHD(false);
                    playingItem2.setUrl(SettingsUtils.convertUrlToObleNoUrl(webRadios.getNextMP3URLs().get(j), webRadios.getAwparams()));
                    playingItem2.setSourceUrl(webRadios.getNextMP3URLs().get(j));
                    playingItem2.setMimeType("audio/mpeg");

                    playableUrls.add(playingItem2);

                }
            }
        }
        // The list is rebuilt on every lookup and stored on the radio, so a change of quality
        // setting applies at the next lookup.
        webRadios.setUrls(playableUrls);
        return playableUrls;
    }

    @Nullable
    public PlayingItem getFallbackUrlForRadio(WebRadios webRadios, @Nullable PlayingItem past) {
        ArrayList<PlayingItem> playableUrls = buildPlayingItems(webRadios);
        int currentIndex = -1;
        int newIndex;

        if (playableUrls.size() == 0) {
            return null;
        }
        for (int i = 0; i < playableUrls.size(); i++) {
            if (PlayingItem.isSameSourceUrl(playableUrls.get(i), past)) {
                currentIndex = i;
                break;
            }
        }
        if (currentIndex == -1) {
            newIndex = 0;
        } else if (currentIndex >= playableUrls.size() - 1) {
            newIndex = 0;
            fallbackCount++;
        } else {
            newIndex = currentIndex + 1;
        }

        // Gives up once the url list has been cycled through maxFallbacks times
        if (fallbackCount == maxFallbacks) {
            return null;
        }
        return playableUrls.get(newIndex);
    }


    @Nullable
    public static PlayingItem getUrlForRadio(WebRadios webRadios, @Nullable Integer nextUrlIndex, @Nullable PlayingItem current) {
        Integer newIndex = nextUrlIndex;
        ArrayList<PlayingItem> playableUrls = buildPlayingItems(webRadios);
        int playableUrlIndex;
        if (nextUrlIndex != null) {
            if (webRadios.getNextAACURLs().size() > nextUrlIndex && nextUrlIndex >= 0) {
                String match = webRadios.getNextAACURLs().get(newIndex);
                for (playableUrlIndex = 0; playableUrlIndex < playableUrls.size(); playableUrlIndex++) {
                    String sourceUrl = playableUrls.get(playableUrlIndex).getUrl();
                    if (sourceUrl != null && sourceUrl.contains(match))
                        return playableUrls.get(playableUrlIndex);
                }
            }
            return null;
        } else if (current == null && playableUrls.size() > 0) {
            return playableUrls.get(0);
        }

        return current;
    }

    //-----------------------
    //-----------------------
    // ACCESSOR
    //-----------------------
    //-----------------------


    public int getPlayingState() {
        return playingState;
    }

    public Context getContext() {
        return this.context;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Identity used to compare media for tagging: radio name, mixtape title, podcast URL. Any
     * other type, including null, gives "", so two such values compare equal.
     */
    String getMediaKey(Media media) {
        if (media instanceof WebRadios) return ((WebRadios) media).getName();
        if (media instanceof Mixtape) return ((Mixtape) media).getTitle();
        if (media instanceof PodcastEpisode) return ((PodcastEpisode) media).getUrl();


        return "";
    }


    /**
     * Adapts the Otto bus to the BusWrapper interface that NetworkEvents expects, passing post,
     * register and unregister straight through.
     */
    private BusWrapper wrapBus(final Bus bus) {
        return new BusWrapper() {
            @Override
            public void post(Object event) {
                bus.post(event);
            }

            @Override
            public void register(Object object) {
                bus.register(object);
            }

            @Override
            public void unregister(Object object) {
                bus.unregister(object);
            }
        };
    }

    /**
     * Listeners are called before connectionStatus changes, so a refreshConnectionState call made
     * inside one of these callbacks still reports the old status; the same order applies to every
     * notify method.
     */
    private void notifyConnectionLost() {
        for (PlayerConnectionListener listener : connectionListeners) {
            listener.onConnectionLost();
        }
        connectionStatus = 2;
    }

    private void notifyConnected() {
        for (PlayerConnectionListener listener : connectionListeners) {
            listener.onConnected();
        }
        connectionStatus = 1;
    }

    private void notifyFallbacksFailed() {
        for (PlayerConnectionListener listener : connectionListeners) {
            listener.onConnectionError(ERROR_FALLBACKS_FAILED);
        }
        connectionStatus = 4;
    }

    private void notifyReconnectForfeit() {

        for (PlayerConnectionListener listener : connectionListeners) {
            listener.onConnectionError(ERROR_RECONNEXION_FORFEIT);
        }
        connectionStatus = 3;
    }

    /**
     * Sleep timer bound to the singleton. Each tick posts the total and the remaining
     * milliseconds; onFinish posts a final tick with 0 remaining, stops playback and clears the
     * shared field so isCountDownRunning turns false.
     */
    private class SleepTimer extends CountDownTimer {
        private long totalMillis;

        public SleepTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

            totalMillis = millisInFuture;

        }

        @Override
        public void onFinish() {
            BaseApplication.Companion.getEventBus().post(new CountDownTimerTickEvent(totalMillis, 0L));
            NRJPlayer.getInstance().stop();
            countDownTimer = null;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            BaseApplication.Companion.getEventBus().post(new CountDownTimerTickEvent(totalMillis, millisUntilFinished));
        }


    }


    /**
     * Stores the ad metadata only when the event asks for display; events built with false by
     * pause, stop and stopAndFinish reach this handler too.
     */
    @Subscribe
    public void displayOblenoAd(OblenoEvent event) {
        if (event.isDisplayAd()) {
            obleNoMetadata = event.metadataItem;
        }
    }

    /**
     * The Waze SDK's connection callbacks take no action; navigation data arrives through the
     * listener methods instead.
     */
    @Override
    public void onDisconnected(int errorCode) {

    }

    @Override
    public void onConnected() {

    }


    @Subscribe
    public void onSkipToNextEvent(SkipToNextEvent event) {

        // Bus-driven skip to the next item, with the same wrap-around and click tagging as a
        // direct call.
        skipToNext();
    }
}
