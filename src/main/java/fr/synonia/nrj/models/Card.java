/*
 * Holds one home-screen card, set once through the constructor and read back through getters. Only
 * getAction interprets the data: it turns the free-form type string into an Action value that
 * callers can switch on.
 */
package fr.synonia.nrj.models;

import java.io.Serializable;

/**
 * A card of the home screen. Its type names what it opens ("live", "alarm", "podcasts_&lt;name&gt;",
 * "one_video_&lt;id&gt;", "webview", "favorites", "suggestions", "radios", ...); {@link #getAction()}
 * reads it.
 */
public class Card implements Serializable {

    /**
     * ERROR is what getAction returns for a null or unrecognised type.
     */
    public enum Action {
        LIVE, ALARM, PODCASTDETAIL, ONE_VIDEO, WEBVIEW, FAVORITES, SUGGESTIONS, RADIOS, GENRES, ERROR
    }

    private String type;
    private String url;
    private String title;
    private String image;
    private String fullscreenImage;
    private boolean live;
    private String color;

    public Card(String type, String url, String title, String image, String fullscreenImage, boolean live, String color) {
        this.type = type;
        this.url = url;
        this.title = title;
        this.image = image;
        this.fullscreenImage = fullscreenImage;
        this.live = live;
        this.color = color;
    }

    /**
     * Compares the lowercased type, so "LIVE" and "Live" both give LIVE, and a null type becomes
     * "" and falls to ERROR. Fixed names are matched with equals, but podcasts_ and one_video_ are
     * prefixes, so "podcasts_news" gives PODCASTDETAIL. An unknown type such as "news" gives
     * ERROR.
     */
    public Action getAction() {
        String t = type == null ? "" : type.toLowerCase();
        if (t.equals("live")) return Action.LIVE;
        if (t.equals("alarm")) return Action.ALARM;
        if (t.startsWith("podcasts_")) return Action.PODCASTDETAIL;
        if (t.startsWith("one_video_")) return Action.ONE_VIDEO;
        if (t.equals("webview")) return Action.WEBVIEW;
        if (t.equals("favorites")) return Action.FAVORITES;
        if (t.equals("suggestions")) return Action.SUGGESTIONS;
        if (t.equals("radios")) return Action.RADIOS;
        if (t.equals("genres")) return Action.GENRES;
        return Action.ERROR;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getFullscreenImage() {
        return fullscreenImage;
    }

    public boolean getLive() {
        return live;
    }

    public String getColor() {
        return color;
    }
}
