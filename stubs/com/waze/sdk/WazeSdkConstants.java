/*
 * Stand-in for the navigation app's audio SDK (com.waze.sdk), which is not served: a partner SDK that
 * talks to the navigation app over IPC. Only the members the app calls; with no navigation app to
 * talk to it reports "not installed" and "not connected" (README: stand-ins).
 */
package com.waze.sdk;

public final class WazeSdkConstants {
    public static final int ERROR_NOT_CONNECTED = 1;

    private WazeSdkConstants() {
    }

    public enum WazeInstructions {
        NONE, CONTINUE, TURN_LEFT, TURN_RIGHT, KEEP_LEFT, KEEP_RIGHT, EXIT_LEFT, EXIT_RIGHT, ROUNDABOUT, U_TURN, DESTINATION
    }
}
