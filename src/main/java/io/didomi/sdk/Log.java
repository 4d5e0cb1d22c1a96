/*
 * Filters SDK log output through one static threshold that all callers share. Each method writes
 * to android.util.Log under one tag only when the threshold is at or below that method's own
 * priority. The threshold starts at INFO, so debug messages are dropped until setLevel lowers it.
 */
package io.didomi.sdk;

/**
 * SDK logger: writes to android.util.Log under the "Didomi" tag, from the level set with
 * setLevel (android.util.Log priorities) up.
 */
public class Log {

    private static final String TAG = "Didomi";
    /**
     * Android priorities rise from VERBOSE to ASSERT. A value above ERROR therefore silences every
     * method here, and VERBOSE or DEBUG lets all of them through.
     */
    private static int level = android.util.Log.INFO;

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static void d(String message) {
        if (level <= android.util.Log.DEBUG) android.util.Log.d(TAG, message);
    }

    public static void i(String message) {
        if (level <= android.util.Log.INFO) android.util.Log.i(TAG, message);
    }

    public static void i(String message, Throwable throwable) {
        if (level <= android.util.Log.INFO) android.util.Log.i(TAG, message, throwable);
    }

    public static void w(String message) {
        if (level <= android.util.Log.WARN) android.util.Log.w(TAG, message);
    }

    public static void e(String message) {
        if (level <= android.util.Log.ERROR) android.util.Log.e(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        if (level <= android.util.Log.ERROR) android.util.Log.e(TAG, message, throwable);
    }
}
