/*
 * Offers a fluent tagging API in which every method body is empty. The setters and the two
 * rich-media senders return the same Tag unchanged so calls can be chained, while the remaining
 * methods return nothing and record nothing. create hands back a new Tag on each call, and the
 * three string constants are plain labels.
 */
package fr.synonia.nrj.analytics;

import android.content.Context;

import fr.synonia.nrj.models.Media;
import fr.synonia.nrj.models.Video;

import org.json.JSONObject;

public class Tag {

    public static final String AUDIO_STOP = "AUDIO_STOP";
    public static final String AUDIO_PAUSE = "AUDIO_PAUSE";
    public static final String AUDIO_PLAY = "AUDIO_PLAY";

    /**
     * Returns this without storing the page, so chained calls compile but keep nothing.
     */
    public Tag setPage(int page) {
        return this;
    }

    public Tag setPage(String page) {
        return this;
    }

    public Tag setCustomCriteria(String key, String value) {
        return this;
    }

    public Tag setCustomCriteria(String criteria) {
        return this;
    }

    public Tag setCustomForm(Integer formId, String value) {
        return this;
    }

    public Tag setLevel2(int level2) {
        return this;
    }

    public Tag setChapter(int chapter) {
        return this;
    }

    public Tag setSubChapter(String subChapter) {
        return this;
    }

    public Tag sendRichMediaVideo(Video video, String id, double duration, Boolean status) {
        return this;
    }

    public Tag sendRichMedia(Media media, String id, double duration) {
        return this;
    }

    public void stopRichMedia() {
    }

    public void nuggAds(JSONObject jsonObject) {
    }

    public void sendLiveAutoPromo(boolean isLive, String str) {
    }

    public void sendMixtapeAutoPromo(boolean isMixtape, String str) {
    }

    public void sendMarketingAutoPromo(boolean isMarketing, String str) {
    }

    public void send() {
    }

    public void sendClick(String key) {
    }

    public static void init(Context context) {
    }

    public static void updateUserId(Context context) {
    }

    /**
     * Synchronized on the class, though each call only builds a fresh object with no shared state.
     */
    public static synchronized Tag create() {
        return new Tag();
    }

    public static void setGeolocation(boolean mGeolocation) {
    }
}
