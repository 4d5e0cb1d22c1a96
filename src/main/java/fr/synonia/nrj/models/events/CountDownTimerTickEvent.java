package fr.synonia.nrj.models.events;

/** A tick of the sleep timer: its total and the remaining milliseconds. */
public class CountDownTimerTickEvent {
    private final long total;
    private final long remaining;

    public CountDownTimerTickEvent(long total, long remaining) {
        this.total = total;
        this.remaining = remaining;
    }

    public long getTotal() {
        return total;
    }

    public long getRemaining() {
        return remaining;
    }
}
