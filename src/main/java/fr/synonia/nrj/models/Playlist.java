/*
 * Holds a radio's songs with the current one at index 0. Two playlists are equal when they have
 * the same radio id and the same current song's stream title, so a new song makes them differ.
 */
package fr.synonia.nrj.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** The songs of a radio, the current one first, then the ones to come. */
public class Playlist {
    private int id;
    private List<Metadata> metadatas = new ArrayList<>();
    private String reactUrl;

    public Playlist() {
    }

    public int getId() {
        return id;
    }

    public List<Metadata> getMetadatas() {
        return metadatas;
    }

    /**
     * Null when the list is null or empty.
     */
    public Metadata getCurrentMetadata() {
        return metadatas == null || metadatas.isEmpty() ? null : metadatas.get(0);
    }

    public String getReactUrl() {
        return reactUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Playlist)) return false;
        Playlist other = (Playlist) o;
        Metadata mine = getCurrentMetadata(), theirs = other.getCurrentMetadata();
        // For example, two playlists of radio 5 whose first songs share sg are equal even if later
        // songs differ; hashCode uses only id, which stays consistent with this.
        return id == other.id && Objects.equals(mine == null ? null : mine.getSg(), theirs == null ? null : theirs.getSg());
    }

    @Override
    public int hashCode() {
        return id;
    }
}
