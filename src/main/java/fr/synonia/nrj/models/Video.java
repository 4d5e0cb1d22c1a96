/*
 * Holds one video, set once through its ten-argument constructor, with id, title and url exposed
 * for playback.
 */
package fr.synonia.nrj.models;

import java.io.Serializable;

/** A video the video screen plays. */
public class Video implements Serializable {
    private int id;
    private int categoryId;
    private String title;
    private String description;
    private int duration;
    private String thumbnail;
    private String date;
    private String url;
    private String shareUrl;
    private String dmp;

    /**
     * The arguments map one to one onto the fields in declaration order. The duration stays an int
     * and the date a raw string, and neither is converted here.
     */
    public Video(int id, int categoryId, String title, String description, int duration, String thumbnail,
                 String date, String url, String shareUrl, String dmp) {
        this.id = id;
        this.categoryId = categoryId;
        this.title = title;
        this.description = description;
        this.duration = duration;
        this.thumbnail = thumbnail;
        this.date = date;
        this.url = url;
        this.shareUrl = shareUrl;
        this.dmp = dmp;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
