/*
 * Single-method callback that RemoteFilesHelper implements to wake threads waiting for
 * connectivity.
 */
package io.didomi.sdk.remote;

public interface ConnectivityListener {
    void onBackOnline();
}
