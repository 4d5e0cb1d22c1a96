package fr.synonia.nrj.utils;

import android.app.Activity;
import android.view.View;

/** Shows the HD tip: the overlay over the screen, its text next to the HD control; a tap on the background closes it. */
public final class TipsOverlayUtils {
    private TipsOverlayUtils() {
    }

    public static void showHDTips(Activity activity, View anchor, View overlay, View overlayBackground, View text) {
        SharedUtils.getInstance(activity).checkHDTip();
        int[] anchorPos = new int[2];
        int[] overlayPos = new int[2];
        anchor.getLocationInWindow(anchorPos);
        overlay.getLocationInWindow(overlayPos);
        text.setY(anchorPos[1] - overlayPos[1] + anchor.getHeight());
        overlay.setVisibility(View.VISIBLE);
        overlayBackground.setOnClickListener(v -> overlay.setVisibility(View.GONE));
    }
}
