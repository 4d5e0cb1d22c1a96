package fr.synonia.nrj.models.events;

/** The playback state changed (PlaybackStateCompat codes: 1 stopped, 2 paused, 3 playing, 6 buffering, 7 error). */
public class PlayingEvent {
    private final int state;

    public PlayingEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
