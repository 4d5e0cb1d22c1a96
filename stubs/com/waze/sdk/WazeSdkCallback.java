/*
 * Stand-in for the navigation app's audio SDK (com.waze.sdk), which is not served: a partner SDK that
 * talks to the navigation app over IPC. Only the members the app calls; with no navigation app to
 * talk to it reports "not installed" and "not connected" (README: stand-ins).
 */
package com.waze.sdk;

public interface WazeSdkCallback {
    void onConnected();

    void onDisconnected(int errorCode);
}
