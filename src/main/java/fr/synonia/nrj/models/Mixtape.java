package fr.synonia.nrj.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A mixtape of a radio: its remote url, the local file it was downloaded to, its duration in seconds
 * and its songs in order of their start second.
 */
public class Mixtape extends Media {
    private String title;
    private String picture;
    private int radioId;
    private boolean closed;
    private String url;
    private String localUrl;
    private int duration;
    private List<MixtapeSong> songs = new ArrayList<>();

    public Mixtape() {
    }

    /** The song playing at the given second, or null before the first one. */
    public MixtapeSong getCurrentSong(int seconds) {
        MixtapeSong current = null;
        if (songs != null) {
            for (MixtapeSong song : songs) {
                if (song.getStart() <= seconds) current = song;
            }
        }
        return current;
    }

    public String getTitle() {
        return title;
    }

    public String getPicture() {
        return picture;
    }

    public int getRadioId() {
        return radioId;
    }

    public boolean isClosed() {
        return closed;
    }

    public String getUrl() {
        return url;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public int getDuration() {
        return duration;
    }
}
