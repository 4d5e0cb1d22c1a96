/*
 * Mirrors the update server's reply as two nested sections read through getters. Neither section
 * is initialised, so each stays null unless filled.
 */
package fr.synonia.nrj.models;

/** The update server's answer: the Android versions (latest, minimum) and the push settings. */
public class UpdateResponse {
    private Push push;
    private Android android;

    public Push getPush() {
        return push;
    }

    public Android getAndroid() {
        return android;
    }

    public static class Push {
        private String url_push;
        private boolean is_enable;

        public String getUrl_push() {
            return url_push;
        }

        public boolean is_enable() {
            return is_enable;
        }
    }

    public static class Android {
        /**
         * Versions are kept as strings, and comparing them with the app's version is left to
         * callers.
         */
        private String latest;
        private String minimum;
        /**
         * enabled is a String, unlike Push's boolean is_enable, so callers compare its text.
         */
        private String enabled;

        public String getLatest() {
            return latest;
        }

        public String getMinimum() {
            return minimum;
        }

        public String getEnabled() {
            return enabled;
        }
    }
}
