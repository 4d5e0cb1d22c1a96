/*
 * Carries one progress update: position and duration as ints, both fixed at construction.
 */
package fr.synonia.nrj.models.events;

/** The playback position and the duration, in milliseconds. */
public class PlayingProgressEvent {
    /**
     * As int milliseconds, these values cap near 24.8 days (Integer.MAX_VALUE).
     */
    private final int position;
    private final int duration;

    public PlayingProgressEvent(int position, int duration) {
        this.position = position;
        this.duration = duration;
    }

    public int getPosition() {
        return position;
    }

    public int getDuration() {
        return duration;
    }
}
