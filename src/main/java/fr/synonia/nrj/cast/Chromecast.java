/*
 * Wraps a Google Cast session as an app-wide singleton that moves audio playback between the local
 * NRJPlayer and a Cast receiver. init obtains the CastContext and SessionManager, and
 * startDiscoveringDevices registers a session listener. When a session starts or resumes,
 * attachSession stores the session, fetches its RemoteMediaClient, registers status callbacks and
 * asks NRJPlayer to play again. play builds a MediaInfo from MediaMetadataCompat, loads it at
 * mPosition and, for webradios, polls ICY metadata every 20 s. Remote player states become
 * PlayingEvents on the event bus, backed by a 500 ms progress timer. mPosition carries the
 * playback position in both directions: local to cast on session start, and cast to local on
 * session end.
 */
package fr.synonia.nrj.cast;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import fr.synonia.nrj.BaseApplication;
import fr.synonia.nrj.R;
import fr.synonia.nrj.analytics.Tag;
import fr.synonia.nrj.models.Media;
import fr.synonia.nrj.models.Mixtape;
import fr.synonia.nrj.models.events.CastConnectingEvent;
import fr.synonia.nrj.models.events.PlayingEvent;
import fr.synonia.nrj.models.events.PlayingProgressEvent;
import fr.synonia.nrj.player.NRJPlayer;
import fr.synonia.nrj.utils.RSLog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Chromecast {

    /**
     * Created eagerly and returned by getInstance, so every caller shares the session, client and
     * timer fields below.
     */
    private static Chromecast instance = new Chromecast();
    /**
     * Set only by init; the discovery methods check it for null so that they do nothing before
     * init.
     */
    private SessionManager sessionManager;
    /**
     * Taken from the SessionManager in init, replaced by attachSession and cleared in
     * onSessionEnded; isConnected reads it.
     */
    private CastSession castSession;
    private CastContext castContext;
    /**
     * Created in each attachSession; sendMessage takes its namespace from it.
     */
    private MessageReceiver messageReceiver;
    /**
     * Fetched in attachSession only while null, and cleared in onSessionEnded and
     * shutdownApplication; pause, play and seekTo call it directly, so they need an attached
     * session.
     */
    private RemoteMediaClient remoteMediaClient;
    /**
     * The repeating task on the progress Timer; it is cancelled before any replacement, so only
     * one task posts progress at a time.
     */
    private ProgressTask progressTask;
    private ApplicationMetadata applicationMetadata;
    /**
     * Playback position in milliseconds shared between both players: read from NRJPlayer on
     * session start, used as the load start in play, refreshed by pause and onSessionEnding, and
     * given back to NRJPlayer on session end.
     */
    public long mPosition = 0;

    /**
     * Webradio metadata poller; it is null when none is running and is stopped through
     * cancelMetadataTimer.
     */
    public Timer metadataTimer;

    /**
     * Timer that runs ProgressTask; created in init and rebuilt on each PLAYING status, because a
     * cancelled java.util.Timer cannot accept new tasks.
     */
    public Timer progress;

    public static Chromecast getInstance() {
        return instance;
    }

    /**
     * One listener instance, so that the add and remove calls in the discovery methods and
     * shutdownApplication act on the same object.
     */
    private final SessionManagerListener<CastSession> sessionListener = new SessionListener();

    /**
     * Maps title, artist and a non-empty album art URI onto Cast music-track metadata, and uses
     * the "__SOURCE__" string as a buffered stream's content id.
     */
    private MediaInfo buildMediaInfo(MediaMetadataCompat metadata) {

        MediaMetadata cMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        cMetadata.putString(MediaMetadata.KEY_TITLE, metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        cMetadata.putString(MediaMetadata.KEY_ARTIST, metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        if (!TextUtils.isEmpty(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)))
            cMetadata.addImage(new WebImage(Uri.parse(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI))));

        // Default content type; only webradio metadata replaces it.
        String mime = "audio/mp3";

        // A webradio is marked by this key holding its own name as the value; its content type
        // then comes from "__MIME__".
        if(metadata.getString("CUSTOM_MEDIA_TYPE_WEBRADIO").equals("CUSTOM_MEDIA_TYPE_WEBRADIO")) {
            mime = metadata.getString("__MIME__");

            // An empty "__MIME__" falls back to AAC; for example, "" becomes "audio/aac".
            if(mime.length() == 0) {
                mime = "audio/aac";
            }
        }

        // The stream URL is also the content id, which play later reads back through getContentId
        // to poll that stream's metadata.
        String url = metadata.getString("__SOURCE__");

        MediaInfo mediaInfo = new MediaInfo.Builder(url)
            .setContentType(mime)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setMetadata(cMetadata)
            .build();

        return mediaInfo;
    }

    /**
     * Hands the button to the Cast framework, which wires it to route selection.
     */
    public void addMediaRouteButton(Context context, MediaRouteButton view) {
        CastButtonFactory.setUpMediaRouteButton(context, view);
    }

    /**
     * Steps receiver volume by 0.10 within [0, 1]; for example, 0.95 plus a press gives 1.0, and
     * 0.05 minus a press gives 0. Both volume keys report true, meaning handled, even with no
     * session or on key-up; every other key returns false.
     */
    public boolean handleSystemVolume(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Only ACTION_DOWN acts, so one press and release changes the volume once; a
                // non-null remoteMediaClient is the test for an attached session.
                if (action == KeyEvent.ACTION_DOWN && remoteMediaClient != null) {
                    double currentVolume = castSession.getVolume();
                    if (currentVolume < 1.0) {
                        try {
                            // Any exception from setVolume is swallowed, and the key is still
                            // reported as handled.
                            castSession.setVolume(Math.min(currentVolume + 0.10, 1.0));
                        } catch (Exception e) {
                        }
                    }
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN && remoteMediaClient != null) {
                    double currentVolume = castSession.getVolume();
                    if (currentVolume > 0.0) {
                        try {
                            castSession.setVolume(Math.max(currentVolume - 0.10, 0));
                        } catch (Exception e) {
                        }
                    }
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Must run before pause, stop and shutdownApplication, which use progress without a null
     * check.
     */
    public void init(Context context) {
        Timber.tag("Chromecast").d("Init");
        castContext = CastContext.getSharedInstance(context);
        sessionManager = castContext.getSessionManager();
        // Picks up a session that already exists when init runs; the result may be null.
        castSession = sessionManager.getCurrentCastSession();
        // Non-daemon Timer, unlike the ones created on PLAYING status updates.
        progress = new Timer("progress");
    }

    public boolean isConnected() {
        return castSession != null && castSession.isConnected();
    }

    /**
     * Stops progress ticks, pauses the receiver and stores the estimated position so that a later
     * play resumes from it. Progress only restarts when a PLAYING status builds a new Timer.
     */
    public void pause() {
        Timber.tag("Chromecast").d("Pause");
        if (progressTask != null)
            progressTask.cancel();
        progress.cancel();
        remoteMediaClient.pause();
        // Read right after the pause request, so this is the client's estimate at that moment
        // rather than a value confirmed by the receiver.
        mPosition = remoteMediaClient.getApproximateStreamPosition();
    }

    /**
     * Loads the media on the receiver with autoplay from mPosition, restarts webradio polling and
     * sends display metadata on the custom channel. Any exception, such as one raised with no
     * client attached, is swallowed, and nothing is loaded.
     */
    public void play(MediaMetadataCompat metadata) {
        Timber.tag("Chromecast").d("Play");
        Timber.tag("Chromecast").d("Position: %s", mPosition);
        try {
            MediaInfo mediaInfo = buildMediaInfo(metadata);

            // Cancel the timer
            cancelMetadataTimer();

            // Null-checked here, so metadata without the key simply gets no polling.
            String customMediaType = metadata.getString("CUSTOM_MEDIA_TYPE_WEBRADIO");;

            // The first poll runs at once (delay 0) and then every 20000 ms, which is every 20 s;
            // each run fetches ICY metadata from the content-id URL.
            if (customMediaType != null && customMediaType.equals("CUSTOM_MEDIA_TYPE_WEBRADIO")) {
                metadataTimer = new Timer();
                metadataTimer.schedule(new MetadataRefreshTask(mediaInfo.getContentId()), 0, 20000);
            }

            // Starts at mPosition milliseconds; for example, after local playback reached 42000,
            // the receiver starts 42 s in.
            MediaLoadOptions mediaLoadOptions = new MediaLoadOptions.Builder().setAutoplay(true)
                    .setPlayPosition(mPosition)
                    .build();
            remoteMediaClient.load(mediaInfo, mediaLoadOptions).setResultCallback(Chromecast::checkMediaResult);
            // getInstance returns this same object; the metadata is sent right after the load
            // request, without waiting for its result.
            getInstance().updateMetadata(metadata);
        } catch (Exception e) {
        }
    }

    private static void checkMediaResult(RemoteMediaClient.MediaChannelResult result) {
        Status status = result.getStatus();
        final boolean success = status.isSuccess();
    }

    private static void checkStatus(Status status) {
        final boolean success = status.isSuccess();
    }

    /**
     * The position is in milliseconds and goes straight to the receiver; this needs an attached
     * client.
     */
    public void seekTo(long position) {
        Timber.tag("Chromecast").d("SeekTo");
        MediaSeekOptions mediaSeekOptions = new MediaSeekOptions.Builder().setPosition(position).build();
        remoteMediaClient.seek(mediaSeekOptions);
    }

    /**
     * Sends text on the custom namespace, with the result passed to checkStatus; any exception,
     * such as one raised before a session attaches, is swallowed, so callers see no failure.
     */
    private void sendMessage(String text) {
        try {
            castSession.sendMessage(messageReceiver.getNamespace(), text)
                    .setResultCallback(Chromecast::checkStatus);
        } catch (Exception e) {
        }
    }

    /**
     * Removes the listener before ending the session, so sessionListener does not receive the end
     * callbacks; mPosition is therefore not saved and NRJPlayer is not seeked on this path. The
     * true argument also stops the receiver application.
     */
    public void shutdownApplication() {
        sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
        sessionManager.endCurrentSession(true);
        BaseApplication.Companion.getEventBus().post(new CastConnectingEvent(false));
        if (progressTask != null)
            progressTask.cancel();
        progress.cancel();
        // Clearing the client stops ProgressTask from posting and makes the next attachSession
        // fetch a new client.
        remoteMediaClient = null;
        if (applicationMetadata != null)
            applicationMetadata = null;
        cancelMetadataTimer();
    }

    /**
     * Nulls the field after cancelling, so play, stop, shutdownApplication and onSessionEnded can
     * all call it repeatedly.
     */
    private void cancelMetadataTimer() {
        if (metadataTimer != null) {
            metadataTimer.cancel();
            metadataTimer = null;
        }
    }

    /**
     * Does nothing before init sets sessionManager.
     */
    public void startDiscoveringDevices() {
        if (sessionManager != null)
            sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
    }

    /**
     * Unlike pause, it checks the client for null and keeps the old mPosition; purge drops the
     * cancelled tasks from the Timer queue.
     */
    public void stop() {
        Timber.tag("Chromecast").d("Stop");
        if (progressTask != null)
            progressTask.cancel();
        progress.cancel();
        if (remoteMediaClient != null)
            remoteMediaClient.stop();
        progress.purge();
        cancelMetadataTimer();
    }

    public void stopDiscoveringDevices() {
        if (sessionManager != null)
            sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
    }

    /**
     * Sends {art, title, artist, logo} as JSON on the custom channel for the receiver to display.
     * JSONObject.put with a null value removes the key, so missing fields are left out. A
     * JSONException stops further puts, but the fields already added are still sent.
     */
    public void updateMetadata(MediaMetadataCompat metadata) {
        JSONObject obj = new JSONObject();

        try {
            // Send a message to the Player with the content to display
            obj.put("art", metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
            obj.put("title", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            obj.put("artist", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
            obj.put("logo", metadata.getString("__LOGO__"));

        } catch (JSONException e) {
        }

        sendMessage(obj.toString());
    }

    /**
     * Registered for the custom namespace in attachSession; incoming messages are ignored, so the
     * channel only carries outgoing metadata.
     */
    private class MessageReceiver implements Cast.MessageReceivedCallback {

        MessageReceiver() {
        }

        String getNamespace() {
            return "urn:x-cast:fr.redshift.nrj.metadata";
        }

        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {

        }
    }

    /**
     * Runs on the metadataTimer thread and starts a new MetadataTask on each tick, because an
     * AsyncTask instance can be executed only once.
     */
    private class MetadataRefreshTask extends TimerTask {
        private final String url;

        MetadataRefreshTask(final String url) {
            this.url = url;
        }

        @Override
        public void run() {
            AsyncTask<URL, Integer, IcyStreamMeta> task = new MetadataTask();

            try {
                task.execute(new URL(this.url));

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks the client on the Timer thread, then builds the event on the main thread; the client
     * is checked again there because it can be cleared in between.
     */
    private class ProgressTask extends TimerTask {

        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void run() {
            if (remoteMediaClient == null)
                return;

            handler.post(this::postProgressEvent);
        }

        private void postProgressEvent() {
            if (remoteMediaClient != null) {
                // Milliseconds are truncated to int, which holds up to about 24.8 days.
                PlayingProgressEvent progressEvent = new PlayingProgressEvent((int) remoteMediaClient.getApproximateStreamPosition(), (int) remoteMediaClient.getStreamDuration());
                BaseApplication.Companion.getEventBus().post(progressEvent);
            }
        }
    }

    /**
     * Turns the session lifecycle into CastConnectingEvents, with true posted only in
     * onSessionStarting, and hands playback between NRJPlayer and the receiver.
     */
    private class SessionListener implements SessionManagerListener<CastSession> {

        public void onSessionStarted(CastSession session, String sessionId) {
            RSLog.e("SamLog", "onSessionStarted sessionId " + sessionId);
            Timber.tag("Chromecast").d("onSessionStarted -> sessionId: %s", sessionId);
            NRJPlayer.getInstance().stop();
            Tag.create()
                    .setLevel2(R.integer.NRJLevelMiscLinks)
                    .setChapter(R.string.NRJClickChapterPlayer)
                    .sendClick(BaseApplication.Companion.getContext().getString(R.string.NRJClickActionAirPlay));
            BaseApplication.Companion.getEventBus().post(new CastConnectingEvent(false));
            // Read after the local stop; this becomes the receiver's start point in play.
            mPosition = NRJPlayer.getInstance().getCurrentPosition();
            attachSession(session);
        }

        /**
         * Shared by start and resume. The existing client is kept while non-null, so mediaCallback
         * is registered only when a client is first fetched.
         */
        private void attachSession(CastSession session) {
            Timber.tag("Chromecast").d("onApplicationConnected");
            castSession = session;
            castSession.addCastListener(castListener);
            try {
                messageReceiver = new MessageReceiver();
                if (remoteMediaClient == null) {
                    remoteMediaClient = castSession.getRemoteMediaClient();
                    remoteMediaClient.registerCallback(mediaCallback);
                }
                castSession.setMessageReceivedCallbacks(messageReceiver.getNamespace(), messageReceiver);
                // Routes the remote client's own namespace to the client itself.
                castSession.setMessageReceivedCallbacks(remoteMediaClient.getNamespace(), remoteMediaClient);
                // Restarts playback through NRJPlayer once the session and client are in place; an
                // IOException from the callback registration skips this call.
                NRJPlayer.getInstance().play(false);
            } catch (IOException e) {
            }
        }

        public void onSessionStarting(CastSession session) {
            RSLog.e("SamLog", "onSessionStarting");
            Timber.tag("Chromecast").d("onSessionStarting");
            BaseApplication.Companion.getEventBus().post(new CastConnectingEvent(true));

        }

        public void onSessionStartFailed(CastSession session, int errorCode) {
            RSLog.e("SamLog", "onSessionStartFailed error " + errorCode);
            Timber.tag("Chromecast").d("onSessionStartFailed -> error: %s", errorCode);
            BaseApplication.Companion.getEventBus().post(new CastConnectingEvent(false));

        }

        /**
         * Saves the receiver's last position before teardown, so onSessionEnded can seek the local
         * player there.
         */
        public void onSessionEnding(CastSession session) {
            RSLog.e("SamLog", "onSessionEnding");
            Timber.tag("Chromecast").d("onSessionEnding");
            if (session.getRemoteMediaClient() != null) {
                mPosition = session.getRemoteMediaClient().getApproximateStreamPosition();
            }
            BaseApplication.Companion.getEventBus().post(new CastConnectingEvent(false));

        }

        /**
         * Handled like a start, but without analytics or reading the local position, so mPosition
         * keeps its earlier value.
         */
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            Timber.tag("Chromecast").d("onSessionResumed");
            NRJPlayer.getInstance().stop();
            BaseApplication.Companion.getEventBus().post(new CastConnectingEvent(false));
            attachSession(session);
        }

        public void onSessionResumeFailed(CastSession session, int errorCode) {
            RSLog.e("SamLog", "onSessionResumeFailed error " + errorCode);
            Timber.tag("Chromecast").d("onSessionResumeFailed -> error: %s", errorCode);
            BaseApplication.Companion.getEventBus().post(new CastConnectingEvent(false));

        }

        /**
         * Only clears the connecting indicator; the session fields stay, so a later resume
         * attaches again.
         */
        public void onSessionSuspended(CastSession session, int reason) {
            RSLog.e("SamLog", "onSessionSuspended error " + reason);
            Timber.tag("Chromecast").d("onSessionSuspended -> error: %s", reason);
            BaseApplication.Companion.getEventBus().post(new CastConnectingEvent(false));
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
            Timber.tag("Chromecast").d("onSessionResuming");
            BaseApplication.Companion.getEventBus().post(new CastConnectingEvent(false));
        }

        /**
         * Unregisters and clears the session state, then leaves the local player paused at
         * mPosition; for example, 42000 ms becomes seekTo(42000).
         */
        public void onSessionEnded(CastSession session, int error) {
            RSLog.e("SamLog", "onSessionEnded error " + error);
            Timber.tag("Chromecast").d("onSessionEnded -> error: %s", error);
            Timber.tag("Chromecast").d("onSessionEnded -> statusCode: %s", CastStatusCodes.getStatusCodeString(error));

            if (remoteMediaClient != null) {
                remoteMediaClient.unregisterCallback(mediaCallback);
            }
            remoteMediaClient = null;
            castSession = null;
            applicationMetadata = null;
            cancelMetadataTimer();
            BaseApplication.Companion.getEventBus().post(new CastConnectingEvent(false));
            NRJPlayer.getInstance().seekTo((int)mPosition);
            NRJPlayer.getInstance().pause();
        }
    }

    /**
     * Translates remote player states into PlayingEvents and starts or stops progress ticks to
     * match.
     */
    private RemoteMediaClient.Callback mediaCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            RSLog.e("SamLog", "onStatusUpdated");
            Timber.tag("Chromecast").d("onStatusUpdated");
            Media media = NRJPlayer.getInstance().getCurrentMedia();

            // Status updates are not processed for Mixtapes
            if (remoteMediaClient.getMediaStatus() != null && !(media instanceof Mixtape)) {

                // PLAYING, BUFFERING and PAUSED map to the same PlaybackStateCompat states,
                // UNKNOWN and IDLE both map to STOPPED, and any other state posts nothing;
                // mPosition is not updated here.
                int playerState = remoteMediaClient.getMediaStatus().getPlayerState();
                if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
                    Timber.tag("Chromecast").d("playing");
                    BaseApplication.Companion.getEventBus().post(new PlayingEvent(PlaybackStateCompat.STATE_PLAYING));
                    // Each PLAYING update replaces the Timer and its 500 ms ProgressTask, stopping
                    // the previous ones. Every other state cancels the task and purges.
                    if (progressTask != null)
                        progressTask.cancel();
                    progress.cancel();
                    progress = new Timer("progress", true);
                    progressTask = new ProgressTask();
                    // Starts at once with a 500 ms period, which gives two progress events per
                    // second.
                    progress.schedule(progressTask, 0, 500);
                } else if (playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
                    Timber.tag("Chromecast").d("buffering");
                    BaseApplication.Companion.getEventBus().post(new PlayingEvent(PlaybackStateCompat.STATE_BUFFERING));
                    if (progressTask != null)
                        progressTask.cancel();
                    progress.purge();
                } else if (playerState == MediaStatus.PLAYER_STATE_PAUSED) {
                    RSLog.e("SamLog", "paused");
                    Timber.tag("Chromecast").d("paused");
                    BaseApplication.Companion.getEventBus().post(new PlayingEvent(PlaybackStateCompat.STATE_PAUSED));
                    if (progressTask != null)
                        progressTask.cancel();
                    progress.purge();
                } else if(playerState == MediaStatus.PLAYER_STATE_UNKNOWN) {
                    RSLog.e("SamLog", "unknown");
                    Timber.tag("Chromecast").d("unknown");
                    BaseApplication.Companion.getEventBus().post(new PlayingEvent(PlaybackStateCompat.STATE_STOPPED));
                    if (progressTask != null)
                        progressTask.cancel();
                    progress.purge();
                } else if(playerState == MediaStatus.PLAYER_STATE_IDLE) {
                    RSLog.e("SamLog", "idle");
                    Timber.tag("Chromecast").d("idle");
                    BaseApplication.Companion.getEventBus().post(new PlayingEvent(PlaybackStateCompat.STATE_STOPPED));
                    if (progressTask != null)
                        progressTask.cancel();
                    progress.purge();
                }
            }
        }

        @Override
        public void onMetadataUpdated() {
            super.onMetadataUpdated();
        }
    };

    /**
     * Only forwards application metadata changes to the base class.
     */
    private Cast.Listener castListener = new Cast.Listener() {

        public void onApplicationMetadataChanged(ApplicationMetadata metadata) {
            super.onApplicationMetadataChanged(metadata);
        }
    };
}
