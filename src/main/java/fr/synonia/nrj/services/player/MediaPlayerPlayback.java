/*
 * Plays the service's media through an ExoMediaPlayer, handling audio focus, headphone unplugging,
 * a Wi-Fi lock and once-a-second progress reports. setCurrentMedia is the entry point: it either
 * resumes a paused player through applyFocusChange, or reuses or builds the player and loads the
 * source by media type. Web radio and unrecognised types go through the OblenoAdStreamManager that
 * wraps the player, while jingles and mixtapes are set on the player directly. Playback actually
 * starts in applyFocusChange, from onPrepared or a focus change, or in onSeekComplete. The fields
 * state, position, playPending and audioFocusState are shared by all these paths, and each change
 * is reported through the Playback.Callback.
 */
package fr.synonia.nrj.services.player;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ad.core.adBaseManager.AdBaseManager;
import com.ad.core.streaming.AdManagerStreamingSettings;
import com.ad.core.streaming.AdStreamManager;
import com.ad.core.streaming.DvrBufferInfo;
import com.obleno.common.AdPlayer;
import com.obleno.core.streaming.OblenoAdStreamManager;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import fr.synonia.nrj.BaseApplication;
import fr.synonia.nrj.models.events.PlayerConnectionDropEvent;
import fr.synonia.nrj.models.events.PlayerFallBackEvent;

import timber.log.Timber;

/**
 * Local media playback through an {@link ExoMediaPlayer} driven by an {@link OblenoAdStreamManager}.
 */
@SuppressLint("InlinedApi")
class MediaPlayerPlayback implements Playback, AudioManager.OnAudioFocusChangeListener,
    AbstractMediaPlayer.OnPreparedListener, AbstractMediaPlayer.OnCompletionListener, AbstractMediaPlayer.OnErrorListener,
    AbstractMediaPlayer.OnSeekCompleteListener {

  /**
   * Used as the Context for system services and broadcast receivers, and as the target of the
   * pause intent.
   */
  private NRJPlayerService service;
  /**
   * Created in initPlayer and set back to null only by releasePlayer(true); while it is null,
   * getCurrentPosition falls back to the saved position.
   */
  private AbstractMediaPlayer mediaPlayer;
  /**
   * Saved playback position, set in pause and onSeekComplete and reset to 0 on stop or a media
   * change; applyFocusChange compares it with the player's position to choose between resuming and
   * seeking.
   */
  private volatile int position;
  /**
   * Holds a PlaybackStateCompat STATE_* constant; it is reported to the callback after most
   * transitions.
   */
  private int state;
  private final AudioManager audioManager;
  private final WifiManager.WifiLock wifiLock;
  private Playback.Callback callback;
  /**
   * Id of the loaded media; setCurrentMedia compares it with the new metadata to decide whether to
   * reload.
   */
  private volatile String mediaId;
  /**
   * Set when playback should start as soon as focus and the player allow it; applyFocusChange
   * consumes and clears it when focus is held. While it is set, isPlaying reports true.
   */
  private boolean playPending;
  // 0 = no focus, 1 = focus lost but can duck, 2 = focused
  private int audioFocusState = 0;
  /**
   * Keeps the previous value when the new metadata has a null or empty source.
   */
  private String source;
  /**
   * Guards against registering the receiver twice or unregistering it when it is not registered.
   */
  private volatile boolean receiverRegistered;
  /**
   * Replaced each time initPlayer builds a new player, so that it always wraps the current
   * ExoMediaPlayer.
   */
  private OblenoAdStreamManager adStreamManager;
  /**
   * Compared against the type strings; a web radio type turns off progress updates.
   */
  private String mediaType;

  private IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
  /**
   * On audio becoming noisy while playing, sends an "action_pause" intent to the service rather
   * than calling pause directly; exceptions from startService are ignored.
   */
  private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && isPlaying()) {
        Intent pauseIntent = new Intent(context, NRJPlayerService.class);
        pauseIntent.setAction("action_pause");
        try {
          service.startService(pauseIntent);
        } catch (Exception e) {
        }
      }
    }
  };

  /**
   * Only logs ad and stream events; none of them change playback state.
   */
  private final AdStreamManager.Listener adListener = new AdStreamManager.Listener() {
    @Override
    public void adBreakEnded(@NonNull AdStreamManager adStreamingManager,
        @NonNull AdBaseManager adBaseManager) {
      Timber.d("Ad break ended: adBaseManager %s", adBaseManager);
    }

    @Override
    public void adBreakStarted(@NonNull AdStreamManager adStreamingManager,
        @NonNull AdBaseManager adBaseManager) {
      Timber.d("Ad break started: adBaseManager %s", adBaseManager);
    }

    @Override
    public void didFinishPlayingUrl(@NonNull AdStreamManager adStreamingManager, @NonNull Uri url) {
      Timber.d("Did finish playing url: %s", url);
    }

    @Override
    public void didPausePlayingUrl(@NonNull AdStreamManager adStreamingManager, @NonNull Uri url) {
      Timber.d("Did pause playing url: %s", url);
    }

    @Override
    public void didResumePlayingUrl(@NonNull AdStreamManager adStreamingManager, @NonNull Uri url) {
      Timber.d("Did resume playing url: %s", url);
    }

    @Override
    public void onDvrMetadataReceived(@NonNull AdStreamManager adStreamingManager,
        @Nullable DvrBufferInfo dvrBufferInfo) {

    }

    @Override
    public void onError(@NonNull AdStreamManager adStreamingManager, @NonNull Error error) {

      Timber.d("Error - " + error.getMessage() + " for adStreamManager" + adStreamingManager);
    }

    @Override
    public void onMetadataChanged(@NonNull AdStreamManager adStreamingManager,
        @NonNull AdPlayer.MetadataItem metadata) {

      // Logs the length of the metadata item's value string, not a count of items.
      Timber.d(
          "Metadata received - adStreamManager: " + adStreamingManager + " - metadata count: " + metadata.getValue()
              .length());
    }

    @Override
    public void willStartPlayingUrl(@NonNull AdStreamManager adStreamingManager, @NonNull Uri url) {
      Timber.d("Will start playing url: %s", url);
    }
  };

  /**
   * The no-argument Handler uses the Looper of the thread that constructs this object, so progress
   * runs on that thread.
   */
  private Handler handler = new Handler();

  /**
   * Reports progress and reschedules itself every 1000 ms only while isPlaying holds, so a pause
   * or stop ends the chain.
   */
  Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {

      if (mediaType.equals("CUSTOM_MEDIA_TYPE_WEBRADIO")) {
        return;
      }

      if (callback != null) {
        callback.onProgress((int) getCurrentPosition());
      }
      if (isPlaying()) {
        handler.postDelayed(this, 1000);
      }
    }
  };
  /**
   * Interrupted and cleared by stop and by a web radio load.
   */
  private Thread loadThread;

  public MediaPlayerPlayback(NRJPlayerService service) {
    this.service = service;
    this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    // Acquired in setCurrentMedia after each load attempt, and released by releasePlayer and stop.
    this.wifiLock = ((WifiManager) this.service.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(
        WifiManager.WIFI_MODE_FULL, "uAmp_lock");
  }

  // START PlayBack interface

  @Override
  public void start() {

  }

  @Override
  public void stop(boolean notifyListeners) {
    // Teardown order: interrupt any loader, mark the state STOPPED, stop progress, notify
    // listeners, then drop focus, the receiver and the player.
    if (loadThread != null && loadThread.isAlive()) {
      loadThread.interrupt();
    }

    loadThread = null;
    // State is set before the callback so that listeners see STATE_STOPPED.
    state = PlaybackStateCompat.STATE_STOPPED;
    stopProgressUpdates();

    if (notifyListeners && callback != null) {
      callback.onPlaybackStatusChanged(state);
    }

    position = 0;
    // Give up Audio focus
    abandonAudioFocus();
    unregisterNoisyReceiver();
    // Relax all resources
    releasePlayer(true);
    // The isHeld check avoids calling release on a lock that is not held, which a
    // reference-counted WifiLock rejects with an exception.
    if (wifiLock.isHeld()) {
      wifiLock.release();
    }
  }

  @Override
  public void setState(int state) {
    this.state = state;
  }

  @Override
  public int getState() {
    return state;
  }

  @Override
  public boolean isConnected() {
    return true;
  }

  @Override
  public boolean isPlaying() {
    // && binds tighter than ||, so a pending start counts as playing even when there is no player.
    return playPending || mediaPlayer != null && mediaPlayer.isPlaying();
  }

  @Override
  public Double getDuration() {
    return mediaPlayer.getDurationMs();
  }

  @Override
  public double getCurrentPosition() {
    return this.mediaPlayer != null ? this.mediaPlayer.getCurrentPosition() : this.position;
  }

  @Override
  public void setCallback(Callback callback) {
    this.callback = callback;
  }

  @Override
  public void setCurrentMedia(MediaMetadataCompat metadata, Boolean forceRestart) {
    if (metadata == null) {
      return;
    }

    // The source is read from the metadata's "__SOURCE__" string and trimmed before it is stored.
    String newSource = metadata.getString("__SOURCE__");
    if (newSource != null && newSource.length() > 0) {
      this.source = newSource.trim();
    }

    this.mediaType = metadata.getString("CUSTOM_MEDIA_TYPE_WEBRADIO");
    // Marks playback to start once the player is prepared or seeked, with focus held.
    this.playPending = true;

    requestAudioFocus();
    registerNoisyReceiver();

    String mediaId = metadata.getDescription().getMediaId();
    boolean mediaChanged = !TextUtils.equals(mediaId, this.mediaId);
    Log.d("PlayerLogExo", "media changed" + mediaChanged);
    Log.d("PlayerLogExo", "Forece Restart" + forceRestart);
    // A media change or a forced restart clears the saved position; for example, a new id with
    // position 5000 restarts at 0.
    if (mediaChanged || forceRestart) {
      // internal reset
      this.position = 0;
      this.mediaId = mediaId;
    }

    // Same media, paused, not forced and with a live player: nothing is reloaded and
    // applyFocusChange resumes through playPending.
    if (state == PlaybackStateCompat.STATE_PAUSED && !mediaChanged && !forceRestart
        && mediaPlayer != null) {
      Log.d("PlayerLogExo", "Configure Media Player");
      // continue to play
      applyFocusChange(audioFocusState);
    } else {

      Log.d("PlayerLogExo", "Configure Media Player Other");
      state = PlaybackStateCompat.STATE_STOPPED;
      // A partial release only drops the Wi-Fi lock; initPlayer then resets and reuses an existing
      // ExoMediaPlayer.
      releasePlayer(false);

      initPlayer();
      // BUFFERING is reported at the end unless the load throws and the state becomes STATE_ERROR.
      state = PlaybackStateCompat.STATE_BUFFERING;

      try {
        if (mediaType.equals("CUSTOM_MEDIA_TYPE_WEBRADIO")) {

          if (loadThread != null) {
            loadThread.interrupt();
            loadThread = null;
          }

          if (mediaPlayer != null && mediaPlayer instanceof ExoMediaPlayer) {
            adStreamManager.play(source);
          }
        } else if (mediaType.equals("CUSTOM_MEDIA_TYPE_JINGLE")) {

          // The raw resource goes by its rawresource:// uri, which the player's data source reads.
          mediaPlayer.reset();
          // The source must parse as an integer raw resource id; a NumberFormatException is caught
          // below and turns into STATE_ERROR and an onError callback.
          mediaPlayer.setDataSource(RawResourceDataSource.buildRawResourceUri(Integer.valueOf(source)).toString());
          mediaPlayer.prepare();
        } else if (mediaType.equals("CUSTOM_MEDIA_TYPE_MIXTAPE")) {
          mediaPlayer.reset();
          mediaPlayer.setDataSource(source);
          mediaPlayer.prepare();
        } else {
          // Any media type other than jingle or mixtape streams through the ad stream manager,
          // like web radio.
          adStreamManager.play(source);
        }
      } catch (Exception e) {
        Timber.e(e);
        state = PlaybackStateCompat.STATE_ERROR;
        if (callback != null) {
          callback.onError("MediaPlayer error " + e.getMessage());
        }
      }
      // The lock is acquired even when the load failed; releasePlayer or stop releases it.
      wifiLock.acquire();
      if (callback != null) {
        callback.onPlaybackStatusChanged(state);
      }
    }
  }

  @Override
  public void pause() {
    // Only an actual PLAYING state pauses the player; otherwise the method just records PAUSED and
    // notifies.
    if (state == PlaybackStateCompat.STATE_PLAYING) {
      // Pause media player.
      if (mediaPlayer != null && mediaPlayer.isPlaying()) {

        // Mixtapes are paused on the player, and every other type through the ad stream manager
        // that drives it.
        if (mediaType.equals("CUSTOM_MEDIA_TYPE_MIXTAPE")) {
          mediaPlayer.pause();
        } else {
          adStreamManager.pause();
        }

        // Saving the position here lets applyFocusChange resume directly when the player still
        // reports the same position.
        position = (int) mediaPlayer.getCurrentPosition();
        stopProgressUpdates();
      }
      // A partial release keeps the player for resuming and only frees the Wi-Fi lock.
      releasePlayer(false);
      abandonAudioFocus();
    }
    this.state = PlaybackStateCompat.STATE_PAUSED;
    if (callback != null) {
      callback.onPlaybackStatusChanged(PlaybackStateCompat.STATE_PAUSED);
    }
    unregisterNoisyReceiver();
  }

  @Override
  public void seekTo(int pos) {
    // With no player, the position is stored and used when playback next resumes.
    if (mediaPlayer == null) {
      // If we do not have a current media player, simply update the current position
      position = pos;
    } else {
      if (mediaPlayer.isPlaying()) {
        // BUFFERING makes onSeekComplete restart playback; a seek while paused leaves the state
        // unchanged.
        state = PlaybackStateCompat.STATE_BUFFERING;
      }
      mediaPlayer.seekTo(pos);
      if (callback != null) {
        callback.onPlaybackStatusChanged(state);
      }
    }
  }

  // END PlayBack interface

  private void abandonAudioFocus() {
    // Focus is given up only when it is fully held (2), and the state is cleared only if the
    // release is granted; a ducked state (1) stays as it is.
    if (audioFocusState == 2) {
      int result = audioManager.abandonAudioFocus(
          this
      );

      if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        audioFocusState = 0;
      }
    }
  }

  /**
   * Ensures that the audio manager maintains audio focus for playing media.
   */
  private void requestAudioFocus() {
    // If the request is not granted the state stays below 2, and applyFocusChange with 0 will not
    // start playback.
    if (audioFocusState != 2) {
      //noinspection deprecation
      int result = audioManager.requestAudioFocus(
          this,
          // Use the music stream.
          AudioManager.STREAM_MUSIC,
          // Request permanent focus.
          AudioManager.AUDIOFOCUS_GAIN
      );
      if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        audioFocusState = 2;
      }
    }
  }

  @Override
  public void onAudioFocusChange(int focusChange) {
    // GAIN sets 2 and the loss codes set 1 or 0; any other code leaves the state as it is but
    // still calls applyFocusChange.
    switch (focusChange) {
      case AudioManager.AUDIOFOCUS_GAIN:
        audioFocusState = 2;
        break;
      case AudioManager.AUDIOFOCUS_LOSS:
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
        audioFocusState = canDuck ? 1 : 0;

        if (state == PlaybackStateCompat.STATE_PLAYING && !canDuck) {
          // If we don't have audio focus and can't duck, we save the information that
          // we were playing, so that we can resume playback once we get the focus back.
          playPending = true;
        }
        break;
    }

    // Applied on every focus callback, so regaining focus resumes pending playback.
    applyFocusChange(audioFocusState);
  }

  private void releasePlayer(boolean fullFree) {
    // Only a full free resets and releases the player and cleans up the ad stream manager; both
    // callers pass false to keep the player.
    if (fullFree) {
      if (mediaPlayer != null) {
        mediaPlayer.reset();
        mediaPlayer.release();
        adStreamManager.cleanup();
        mediaPlayer = null;
      }
    }

    if (wifiLock.isHeld()) {
      wifiLock.release();
    }
  }

  private void registerNoisyReceiver() {
    if (!receiverRegistered) {
      service.registerReceiver(noisyReceiver, noisyFilter);
      receiverRegistered = true;
    }
  }

  private void unregisterNoisyReceiver() {
    //Handles headphones coming unplugged. cannot be done through a manifest receiver
    if (receiverRegistered) {
      try {
        // An IllegalArgumentException, thrown when the receiver is not registered with the
        // service, is ignored.
        service.unregisterReceiver(noisyReceiver);
      } catch (IllegalArgumentException e) {
        // ignore
      }
      receiverRegistered = false;
    }
  }

  // Media Player methods

  private void startProgressUpdates() {
    // Reports the position once immediately, then schedules the runnable.
    if (mediaType.equals("CUSTOM_MEDIA_TYPE_WEBRADIO")) {
      return;
    }

    if (callback != null) {
      callback.onProgress((int) getCurrentPosition());
    }

    // Prevents a second chain of progress posts when updates are already running.
    if (!handler.hasCallbacks(progressRunnable)) {
      handler.postDelayed(progressRunnable, 1000);
    }
  }

  private void stopProgressUpdates() {
    handler.removeCallbacks(progressRunnable);
  }

  /**
   * An existing ExoMediaPlayer is reset and reused with its ad stream manager; a new player and
   * manager are built only when there is no such player.
   */
  private void initPlayer() {
    if (mediaPlayer != null) {
      mediaPlayer.reset();
    }

    if (mediaPlayer instanceof ExoMediaPlayer) {
      return;
    }

    mediaPlayer = null;
    mediaPlayer = new ExoMediaPlayer(service, this.source);
    mediaPlayer.setOnPreparedListener(this);
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnErrorListener(this);
    mediaPlayer.setOnSeekCompleteListener(this);
    // The stream manager loads each url in place of the last one, which the player does only with
    // enqueueing off.
    mediaPlayer.setEnqueueEnabledHint(false);

    // Here pass in your ad manager player instance. It needs to conform to our AdPlayer interface:
    AdManagerStreamingSettings settings = new AdManagerStreamingSettings.Builder().adPlayerInstance(
        mediaPlayer).build();

    // This creates an ad stream manager instance and receives callbacks from it.
    adStreamManager = new OblenoAdStreamManager(settings);
    adStreamManager.addListener(adListener);
  }

  /**
   * Applies the given audio focus state: pauses, ducks or restores the volume, and resumes a
   * pending playback.
   */
  private void applyFocusChange(int focusState) {
    // 0 pauses if playing, 1 ducks the volume to 0.2, and 2 restores it to 1.0; pending playback
    // resumes only in the focused or ducked states.
    if (focusState == 0) {
      if (state == PlaybackStateCompat.STATE_PLAYING) {
        pause();
      }
    } else {
      if (focusState == 1) {
        if (mediaPlayer != null) {
          mediaPlayer.setVolume(0.2f);
        }
      } else {
        if (mediaPlayer != null) {
          mediaPlayer.setVolume(1.0f);
        }
      }

      // If we were playing when we lost focus, we need to resume playing.
      if (playPending) {
        if (mediaPlayer != null) {
          if (state != PlaybackStateCompat.STATE_PLAYING) {
            // If the player is still at the saved position, for example 5000 and 5000 after a
            // pause, playback restarts in place; otherwise web radio replays the source and other
            // types seek, and onSeekComplete then starts playback.
            if (position == mediaPlayer.getCurrentPosition()) {
              if (mediaType.equals("CUSTOM_MEDIA_TYPE_MIXTAPE")) {
                mediaPlayer.start();
                mediaPlayer.getDuration();
              } else {
                adStreamManager.getPlayer().play();
                adStreamManager.getPlayer().getDuration();
              }
              startProgressUpdates();
              state = PlaybackStateCompat.STATE_PLAYING;
            } else if (mediaType.equals("CUSTOM_MEDIA_TYPE_WEBRADIO")) {
              adStreamManager.play(source);
              state = PlaybackStateCompat.STATE_PLAYING;
            } else {
              state = PlaybackStateCompat.STATE_BUFFERING;
              mediaPlayer.seekTo(position);
            }
          }
        }
        // Cleared even when there is no player, so a pending start is dropped.
        playPending = false;
      }
    }
    // The state is reported after every application, whether or not it changed.
    if (callback != null) {
      callback.onPlaybackStatusChanged(state);
    }
  }

  @Override
  public void onCompletion(AbstractMediaPlayer mp) {
    if (callback != null) {
      callback.onCompletion();
    }
  }

  @Override
  public boolean onError(AbstractMediaPlayer mp, int what, int extra) {
    if (what == -110 && extra == 1) {
      BaseApplication.Companion.getEventBus().post(new PlayerFallBackEvent());
      return true;
    }

    if (what == -111 || what == -112) {
      BaseApplication.Companion.getEventBus().post(new PlayerConnectionDropEvent());
    }

    if (callback != null) {
      callback.onError("MediaPlayer error " + what + " (" + extra + ")");
    }
    return true;
  }

  @Override
  public void onPrepared(AbstractMediaPlayer mp) {
    applyFocusChange(audioFocusState);
  }

  @Override
  public void onSeekComplete(AbstractMediaPlayer mp) {
    // Syncs the saved position with the player after the seek.
    position = mp.getCurrentPosition();

    // BUFFERING is set by applyFocusChange before it seeks, or by seekTo while playing; in both
    // cases playback restarts here.
    if (state == PlaybackStateCompat.STATE_BUFFERING) {
      if (mediaType.equals("CUSTOM_MEDIA_TYPE_MIXTAPE")) {
        mediaPlayer.start();
      } else {
        adStreamManager.getPlayer().play();
      }
      state = PlaybackStateCompat.STATE_PLAYING;
      startProgressUpdates();
    }
    if (callback != null) {
      callback.onPlaybackStatusChanged(state);
    }
  }

}
