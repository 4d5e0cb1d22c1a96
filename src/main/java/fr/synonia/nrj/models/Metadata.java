package fr.synonia.nrj.models;

/** A song of a radio's playlist; {@code sg} is the stream title it was announced under. */
public class Metadata {
    private int id;
    private String coverImage;
    private String title;
    private String artistName;
    private String sg;

    public Metadata() {
    }

    public int getId() {
        return id;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public String getTitle() {
        return title;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getSg() {
        return sg;
    }
}
