/*
 * Provides an analytics interface whose instance and static methods all have empty bodies, so
 * calling them has no effect. The only state is one shared instance: getmInstance creates it
 * lazily when absent, while init always replaces it with a new object and ignores the given
 * context.
 */
package fr.synonia.nrj.analytics;

import android.content.Context;

/**
 * Dummy analytics wrapper, no implementation
 */
public class ADBMobileService {

    private static ADBMobileService sharedInstance;

    public void sendStartListening() {
    }

    public void setScreenName(String event_name) {
    }

    public void sendListening() {
    }

    public void sendStopListening() {
    }

    public void sendStartListeningTrack() {
    }

    public void sendIdent() {
    }

    public void sendFbActive() {
    }

    public void sendNavHit() {
    }
    public void sendShare(String share, String songId) {
    }

    public void sendLogOut() {
    }

    public static void init(Context currentActivity) {
        sharedInstance = new ADBMobileService();
    }

    public static void setContext(Context currentActivity) {
    }

    public static void destroy() {
    }
    public static void collectLifecycleData(Context context) {
    }

    public static void setDebugLogging(boolean logDebugExplanations) {
    }

    public static void pauseCollectingLifecycleData() {
    }

    public static void setDpidAndDpuuid(String dpid, String dpuuid) {
    }

    /**
     * Returns whatever init or an earlier call stored, creating one only when none exists.
     */
    public static ADBMobileService getmInstance() {
        if (sharedInstance==null)
            sharedInstance=new ADBMobileService();
        return sharedInstance;
    }
}
