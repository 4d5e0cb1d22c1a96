/*
 * Stand-in for the navigation app's audio SDK (com.waze.sdk), which is not served: a partner SDK that
 * talks to the navigation app over IPC. Only the members the app calls; with no navigation app to
 * talk to it reports "not installed" and "not connected" (README: stand-ins).
 */
package com.waze.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

public class WazeAudioSdk {
    static final String WAZE_PACKAGE = "com.waze";

    private final WazeSdkCallback callback;
    private NavigationListener navigationListener;

    private WazeAudioSdk(WazeSdkCallback callback) {
        this.callback = callback;
    }

    /** True when the navigation app is installed; this stand-in supports any installed version. */
    public static boolean isWazeVersionSupported(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WAZE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Starts a session; with no navigation app answering, it is reported disconnected at once. */
    public static WazeAudioSdk init(Context context, WazeAudioSdkSettings settings, WazeSdkCallback callback) {
        WazeAudioSdk sdk = new WazeAudioSdk(callback);
        callback.onDisconnected(WazeSdkConstants.ERROR_NOT_CONNECTED);
        return sdk;
    }

    public boolean isConnected() {
        return false;
    }

    public void setNavigationListener(NavigationListener listener) {
        this.navigationListener = listener;
    }

    /** Opens the navigation app, which needs a connection: disconnected, it reports the error again. */
    public void openWaze() {
        callback.onDisconnected(WazeSdkConstants.ERROR_NOT_CONNECTED);
    }

    public interface NavigationListener {
        void onInstructionUpdated(WazeSdkConstants.WazeInstructions instruction);

        void onInstructionDistanceUpdated(String distanceLabel, int distanceMeters);

        void onStreetNameChanged(String streetName);

        void onNavigationStatusChanged(boolean isNavigationActive);

        void onRoundaboutExitUpdated(int exitAngleDegrees);

        void onTrafficSideUpdated(boolean rightSide);
    }
}
