/*
 * Logs named steps with the milliseconds since the last startMeasure call; start begins at 0, so
 * startMeasure must run first.
 */
package io.didomi.sdk.utils;

import io.didomi.sdk.Log;

public class TimeMeasureHelper {

    private static long start;

    public static void startMeasure() {
        start = System.currentTimeMillis();
    }

    public static void printStep(String step) {
        Log.d(step + " (" + (System.currentTimeMillis() - start) + " ms)");
    }
}
