/*
 * Declares the playback contract a player adds to OblenoSimpleMediaPlayer. It covers loading a
 * URL, transport control and teardown, attaching a view, and playback and HTTP settings. It also
 * has queries for loading state, buffering, duration and the loaded URL.
 */
package com.obleno.sdk.player.playback;

import android.view.View;
import android.view.ViewGroup;

import com.obleno.sdk.player.OblenoSimpleMediaPlayer;
import com.obleno.sdk.player.PlaybackParameters;

/**
 * Playback operations added on top of OblenoSimpleMediaPlayer.
 */
public interface PlayerControls extends OblenoSimpleMediaPlayer {

    void release();

    void seekTo(long positionMs);

    void attachView(ViewGroup playerContainer, boolean controllerAutoShow, View.OnClickListener clickListener);

    void setPlaybackParameters(PlaybackParameters playbackParameters);

    void setUserAgent(String httpUserAgent);

    void load(String audioLiveURL, boolean playWhenReady);

    void play();

    void reset();

    void pause();

    void resume();

    boolean isLoading();

    long getBufferedDuration();

    long getDuration();

    String getUrl();
}
