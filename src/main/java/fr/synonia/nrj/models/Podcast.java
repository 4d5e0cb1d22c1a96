/*
 * Holds a podcast show's title, feed link, image and episode list. The episode list starts empty
 * rather than null, and only the link can be changed after creation.
 */
package fr.synonia.nrj.models;

import java.io.Serializable;
import java.util.ArrayList;

/** A podcast show: its feed link (podcast JSON) and its episodes. */
public class Podcast implements Serializable {
    private String title;
    private String link;
    private String image;
    private ArrayList<PodcastEpisode> episodes = new ArrayList<>();

    public Podcast() {
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImage() {
        return image;
    }

    public ArrayList<PodcastEpisode> getEpisodes() {
        return episodes;
    }
}
