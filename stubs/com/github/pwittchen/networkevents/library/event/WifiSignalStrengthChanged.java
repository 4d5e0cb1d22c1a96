/*
 * Stand-in for the NetworkEvents library (com.github.pwittchen:networkevents), which is not served:
 * posts ConnectivityChanged on the given bus from Android's connectivity broadcasts. Only the members
 * the app calls (README: stand-ins).
 */
package com.github.pwittchen.networkevents.library.event;

/** The Wi-Fi signal strength changed; this stand-in reads no signal levels and never posts it. */
public final class WifiSignalStrengthChanged {
}
