/*
 * Holds the list of announced live videos and, for each video, its name, claim, dates as raw
 * strings, logo, colour, url and dmp value, all read through getters only.
 */
package fr.synonia.nrj.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The live videos announced by the app's API; dates are in {@code DateUtils.liveDateFormat}. */
public class LiveVideos {
    /**
     * Starts as an empty list, so getVideos returns an empty list rather than null when nothing
     * filled it.
     */
    private List<LiveVideo> videos = new ArrayList<>();

    public List<LiveVideo> getVideos() {
        return videos;
    }

    /**
     * Serializable on its own, unlike the enclosing LiveVideos, so a single video can be passed
     * around without the list.
     */
    public static class LiveVideo implements Serializable {
        private String name;
        private String claim;
        /**
         * The three dates stay unparsed strings here, and readers parse them themselves.
         */
        private String promoStartDateString;
        private String startDateString;
        private String endDateString;
        private String logoURLString;
        private String foregroundColorString;
        private String urlString;
        private String dmp;

        public String getName() {
            return name;
        }

        public String getClaim() {
            return claim;
        }

        public String getPromoStartDateString() {
            return promoStartDateString;
        }

        public String getStartDateString() {
            return startDateString;
        }

        public String getEndDateString() {
            return endDateString;
        }

        public String getLogoURLString() {
            return logoURLString;
        }

        public String getForegroundColorString() {
            return foregroundColorString;
        }

        public String getUrlString() {
            return urlString;
        }

        public String getDmp() {
            return dmp;
        }
    }
}
