/*
 * Wraps the new Playlist in an unchangeable event; the reference is stored as given, null
 * included.
 */
package fr.synonia.nrj.models.events;

import fr.synonia.nrj.models.Playlist;

/** A radio's playlist changed. */
public class PlaylistChangedEvent {
    private final Playlist playlist;

    public PlaylistChangedEvent(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }
}
