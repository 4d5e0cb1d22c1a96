package fr.synonia.nrj.models.events;

/** The player started (true) or stopped playing (false). */
public class PlayingStateChangeEvent {
    private final boolean playing;

    public PlayingStateChangeEvent(boolean playing) {
        this.playing = playing;
    }

    public boolean isPlaying() {
        return playing;
    }
}
