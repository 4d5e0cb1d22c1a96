/*
 * Abstract base for players that serve both as the ad SDK's player and as the app's
 * MediaPlayer-like engine. Subclasses supply every control. The listener setters are abstract too,
 * and the protected fields are where subclasses may keep the listeners they are given so they can
 * call them. Each listener receives the player itself, so one listener can serve several players.
 */
package fr.synonia.nrj.services.player;

import com.obleno.common.AdPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * A media player that the ad SDK can drive too (it is its {@link AdPlayer}), with the MediaPlayer-like
 * controls and listeners {@link MediaPlayerPlayback} uses.
 */
public abstract class AbstractMediaPlayer implements AdPlayer {

    protected OnPreparedListener preparedListener;
    protected OnCompletionListener completionListener;
    protected OnErrorListener errorListener;
    protected OnSeekCompleteListener seekCompleteListener;

    public interface OnPreparedListener {
        void onPrepared(AbstractMediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(AbstractMediaPlayer mp);
    }

    /**
     * what and extra carry whatever error codes the subclass reports. The returned boolean is
     * handed back to that subclass.
     */
    public interface OnErrorListener {
        boolean onError(AbstractMediaPlayer mp, int what, int extra);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(AbstractMediaPlayer mp);
    }

    public abstract void release();

    public abstract void prepare();

    public abstract void start();

    public abstract void seekTo(int position);

    public abstract void setDataSource(String source);

    /**
     * offset and length select a slice of the descriptor. This is the only control that declares
     * IOException.
     */
    public abstract void setDataSource(FileDescriptor fileDescriptor, long offset, long length) throws IOException;

    public abstract boolean isPlaying();

    /** The position in milliseconds. */
    public abstract int getCurrentPosition();

    /** The duration in milliseconds. */
    public abstract Double getDurationMs();

    public abstract void setOnPreparedListener(OnPreparedListener listener);

    public abstract void setOnCompletionListener(OnCompletionListener listener);

    public abstract void setOnErrorListener(OnErrorListener listener);

    public abstract void setOnSeekCompleteListener(OnSeekCompleteListener listener);
}
