/*
 * Runs playback as a started, foreground service. onCreate builds the playback, registers this
 * service as its callback and, on Android O and later, creates the notification channel.
 * onStartCommand dispatches on the intent action. The play and refresh actions store metadata that
 * notification() reads. The playback's callbacks come back as bus events. Each command returns
 * START_NOT_STICKY, so the system does not restart the service after killing it.
 */
package fr.synonia.nrj.services.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;

import fr.synonia.nrj.BaseApplication;
import fr.synonia.nrj.R;
import fr.synonia.nrj.models.events.PlayingCompletionEvent;
import fr.synonia.nrj.models.events.PlayingEvent;
import fr.synonia.nrj.models.events.PlayingProgressEvent;

/**
 * Plays what NRJPlayer sends it (action_play, action_refresh, action_pause, action_stop, action_kill,
 * action_seekto) through a {@link MediaPlayerPlayback}, in the foreground with a media notification,
 * and posts the playback's state, progress and completion on the app's bus.
 */
public class NRJPlayerService extends Service implements Playback.Callback {
    /**
     * The channel must exist before startForeground on O and later, which is why onCreate creates
     * it.
     */
    private static final String CHANNEL = "player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Created in onCreate, so it is set for every command and for onDestroy.
     */
    private MediaPlayerPlayback playback;
    /**
     * Last metadata from action_play or action_refresh. It may be null when the intent has no such
     * extra.
     */
    private MediaMetadataCompat metadata;

    @Override
    public void onCreate() {
        super.onCreate();
        playback = new MediaPlayerPlayback(this);
        playback.setCallback(this);
        // Notification channels exist only from O; earlier versions ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent without an action does nothing.
        String action = intent == null ? null : intent.getAction();
        if (action == null) return START_NOT_STICKY;
        switch (action) {
            case "action_play":
                metadata = intent.getParcelableExtra("PLAY_MEDIA_METADATA");
                // The service goes to the foreground before the media is handed to the playback.
                startForeground(NOTIFICATION_ID, notification());
                // getSerializableExtra returns Object, so Boolean.TRUE.equals turns a missing or
                // non-Boolean extra into false.
                playback.setCurrentMedia(metadata, Boolean.TRUE.equals(intent.getSerializableExtra("PLAY_FORCE_RESTART")));
                break;
            case "action_refresh":
                // The song changed: only what the notification shows.
                metadata = intent.getParcelableExtra("PLAY_MEDIA_METADATA");
                // Reposting with the same id replaces the foreground notification without touching
                // playback.
                getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification());
                break;
            case "action_pause":
                playback.pause();
                break;
            case "action_stop":
                // stopForeground(true) removes the notification while the service stays alive for
                // the next play.
                playback.stop(true);
                stopForeground(true);
                break;
            case "action_kill":
                playback.stop(true);
                stopForeground(true);
                // stopSelf leads to onDestroy, which stops the playback once more without
                // notifying.
                stopSelf();
                break;
            case "action_seekto":
                // A missing position extra seeks to 0.
                playback.seekTo(intent.getIntExtra("action_seekto_position", 0));
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops without notifying listeners, so a destroyed service posts no state event.
        playback.stop(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is driven only by started intents.
        return null;
    }

    private Notification notification() {
        // The title falls back to the app name when there is no metadata or no title. The subtitle
        // may stay null.
        MediaDescriptionCompat description = metadata != null ? metadata.getDescription() : null;
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(description != null && description.getTitle() != null ? description.getTitle() : getString(R.string.app_name))
                .setContentText(description != null ? description.getSubtitle() : null)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onPlaybackStatusChanged(int state) {
        BaseApplication.Companion.getEventBus().post(new PlayingEvent(state));
    }

    @Override
    public void onProgress(int position) {
        // A null duration is sent as 0. intValue truncates, so 182345.6 ms becomes 182345.
        Double duration = playback.getDuration();
        BaseApplication.Companion.getEventBus().post(new PlayingProgressEvent(position, duration == null ? 0 : duration.intValue()));
    }

    @Override
    public void onCompletion() {
        BaseApplication.Companion.getEventBus().post(new PlayingCompletionEvent());
    }

    @Override
    public void onError(String error) {
        // The error text is dropped; only the STATE_ERROR state reaches the bus.
        BaseApplication.Companion.getEventBus().post(new PlayingEvent(PlaybackStateCompat.STATE_ERROR));
    }
}
