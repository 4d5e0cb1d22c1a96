/*
 * Writes to the error log; a null message prints as "null".
 */
package fr.synonia.nrj.utils;

import android.util.Log;

public final class RSLog {
    private RSLog() {
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
