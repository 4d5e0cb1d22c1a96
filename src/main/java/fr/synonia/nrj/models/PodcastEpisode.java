/*
 * Holds one playable podcast episode with a back-reference to its show; url and podcast can be set
 * after creation.
 */
package fr.synonia.nrj.models;

/** One episode of a podcast; its duration is in seconds. */
public class PodcastEpisode extends Media {
    private int id;
    private String title;
    private String thumbnail;
    private String url;
    private int duration;
    private Podcast podcast;

    public PodcastEpisode() {
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getDuration() {
        return duration;
    }

    public Podcast getPodcast() {
        return podcast;
    }

    public void setPodcast(Podcast podcast) {
        this.podcast = podcast;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the id alone: two episodes with the same id are equal whatever their title
        // or url, and hashCode returns that id to match.
        return o instanceof PodcastEpisode && ((PodcastEpisode) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
