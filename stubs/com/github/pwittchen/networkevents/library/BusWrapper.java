/*
 * Stand-in for the NetworkEvents library (com.github.pwittchen:networkevents), which is not served:
 * posts ConnectivityChanged on the given bus from Android's connectivity broadcasts. Only the members
 * the app calls (README: stand-ins).
 */
package com.github.pwittchen.networkevents.library;

public interface BusWrapper {
    void register(Object object);

    void unregister(Object object);

    void post(Object event);
}
