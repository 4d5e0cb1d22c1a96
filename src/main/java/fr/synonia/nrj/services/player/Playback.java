package fr.synonia.nrj.services.player;

import android.support.v4.media.MediaMetadataCompat;

/** Local playback of one media at a time, for {@link NRJPlayerService}; states are PlaybackStateCompat's. */
public interface Playback {

    void start();

    void stop(boolean notifyListeners);

    void setState(int state);

    int getState();

    boolean isConnected();

    boolean isPlaying();

    /** The duration in milliseconds. */
    Double getDuration();

    double getCurrentPosition();

    void setCallback(Callback callback);

    void setCurrentMedia(MediaMetadataCompat metadata, Boolean forceRestart);

    void pause();

    void seekTo(int position);

    interface Callback {
        void onPlaybackStatusChanged(int state);

        void onProgress(int position);

        void onCompletion();

        void onError(String error);
    }
}
