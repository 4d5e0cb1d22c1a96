package io.didomi.sdk.common;

import android.graphics.Color;

public class ColorHelper {

    /**
     * Black or white, whichever reads on the given colour ("#rrggbb").
     */
    public static String getOppositeColorString(String color) {
        int c = Color.parseColor(color);
        double luminance = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
        return luminance > 150 ? "#000000" : "#FFFFFF";
    }
}
