package fr.synonia.nrj.models.events;

import fr.synonia.nrj.models.PlayingItem;

/** The url the player falls back to. */
public class DEBUGEvent {
    private final PlayingItem playingItem;

    public DEBUGEvent(PlayingItem playingItem) {
        this.playingItem = playingItem;
    }

    public PlayingItem getPlayingItem() {
        return playingItem;
    }
}
