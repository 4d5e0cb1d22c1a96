/*
 * Stand-in for the NetworkEvents library (com.github.pwittchen:networkevents), which is not served:
 * posts ConnectivityChanged on the given bus from Android's connectivity broadcasts. Only the members
 * the app calls (README: stand-ins).
 */
package com.github.pwittchen.networkevents.library.event;

import com.github.pwittchen.networkevents.library.ConnectivityStatus;

public final class ConnectivityChanged {
    private final ConnectivityStatus connectivityStatus;

    public ConnectivityChanged(ConnectivityStatus connectivityStatus) {
        this.connectivityStatus = connectivityStatus;
    }

    public ConnectivityStatus getConnectivityStatus() {
        return connectivityStatus;
    }
}
