/*
 * Stand-in for the navigation app's audio SDK (com.waze.sdk), which is not served: a partner SDK that
 * talks to the navigation app over IPC. Only the members the app calls; with no navigation app to
 * talk to it reports "not installed" and "not connected" (README: stand-ins).
 */
package com.waze.sdk;

import android.app.PendingIntent;

public class WazeAudioSdkSettings {
    final PendingIntent openMeIntent;
    final int themeColor;

    private WazeAudioSdkSettings(PendingIntent openMeIntent, int themeColor) {
        this.openMeIntent = openMeIntent;
        this.themeColor = themeColor;
    }

    public static class Builder {
        private PendingIntent openMeIntent;
        private int themeColor;

        public Builder setOpenMeIntent(PendingIntent intent) {
            this.openMeIntent = intent;
            return this;
        }

        public Builder setThemeColor(int color) {
            this.themeColor = color;
            return this;
        }

        public WazeAudioSdkSettings build() {
            return new WazeAudioSdkSettings(openMeIntent, themeColor);
        }
    }
}
