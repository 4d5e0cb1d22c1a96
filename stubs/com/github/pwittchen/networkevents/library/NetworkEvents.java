/*
 * Stand-in for the NetworkEvents library (com.github.pwittchen:networkevents), which is not served:
 * posts ConnectivityChanged on the given bus from Android's connectivity broadcasts. Only the members
 * the app calls (README: stand-ins).
 */
package com.github.pwittchen.networkevents.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.github.pwittchen.networkevents.library.event.ConnectivityChanged;

public final class NetworkEvents {
    private final Context context;
    private final BusWrapper bus;
    private ConnectivityStatus lastStatus = ConnectivityStatus.UNKNOWN;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityStatus status = currentStatus();
            if (status != lastStatus) {
                lastStatus = status;
                bus.post(new ConnectivityChanged(status));
            }
        }
    };

    public NetworkEvents(Context context, BusWrapper bus) {
        this.context = context;
        this.bus = bus;
    }

    @SuppressWarnings("deprecation")
    private ConnectivityStatus currentStatus() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return ConnectivityStatus.OFFLINE;
        return info.getType() == ConnectivityManager.TYPE_WIFI ? ConnectivityStatus.WIFI_CONNECTED : ConnectivityStatus.MOBILE_CONNECTED;
    }

    @SuppressWarnings("deprecation")
    public void register() {
        lastStatus = currentStatus();
        // Only the connectivity broadcast is registered, so this stub posts nothing but
        // ConnectivityChanged, unlike the library, which can also check internet access and Wi-Fi
        // signal strength when those are enabled.
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister() {
        context.unregisterReceiver(receiver);
    }
}
