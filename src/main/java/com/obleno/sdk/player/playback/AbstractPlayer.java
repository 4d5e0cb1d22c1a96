/*
 * Base for player implementations that keeps the Android context and playback listener given at
 * construction, for subclasses to use.
 */
package com.obleno.sdk.player.playback;

import android.content.Context;

import com.obleno.sdk.player.OblenoMediaPlayer;

public abstract class AbstractPlayer implements PlayerControls {

    protected Context context;
    protected OblenoMediaPlayer.PlaybackListener listener;

    public AbstractPlayer(Context context, OblenoMediaPlayer.PlaybackListener listener) {
        this.context = context;
        this.listener = listener;
    }
}
