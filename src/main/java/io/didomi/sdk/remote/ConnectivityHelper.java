/*
 * Reports whether an active network is connected. On each connectivity broadcast it notifies its
 * listeners only if the device is connected at that moment, so broadcasts that arrive while
 * offline reach no one.
 */
package io.didomi.sdk.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the device is online, and its listeners when it comes back online (registered
 * for CONNECTIVITY_ACTION).
 */
public class ConnectivityHelper extends BroadcastReceiver {

    private final Context context;
    /**
     * Copy-on-write, so listeners may add or remove themselves inside onBackOnline.
     */
    private final List<ConnectivityListener> listeners = new CopyOnWriteArrayList<>();

    public ConnectivityHelper(Context context) {
        this.context = context;
    }

    public void addListener(ConnectivityListener listener) {
        // Duplicates are ignored, so a listener hears each reconnection once.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(ConnectivityListener listener) {
        listeners.remove(listener);
    }

    @SuppressWarnings("deprecation")
    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A fresh check decides; the intent's extras are not read.
        if (isConnected()) {
            for (ConnectivityListener listener : listeners) {
                listener.onBackOnline();
            }
        }
    }
}
