package fr.synonia.nrj.models;

import java.io.Serializable;
import java.util.Objects;

/** A song of a mixtape, starting at {@code start} seconds into it; the cover is a local file path. */
public class MixtapeSong implements Serializable {
    private String artist;
    private String title;
    private String cover;
    private int start;

    public MixtapeSong() {
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }

    public int getStart() {
        return start;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MixtapeSong)) return false;
        MixtapeSong other = (MixtapeSong) o;
        return start == other.start && Objects.equals(title, other.title) && Objects.equals(artist, other.artist);
    }

    @Override
    public int hashCode() {
        return Objects.hash(artist, title, start);
    }
}
