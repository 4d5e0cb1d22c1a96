/*
 * Creates a new ConnectivityHelper per call; nothing is cached or shared.
 */
package io.didomi.sdk.remote;

import android.content.Context;

public class ConnectivityHelperFactory {
    public ConnectivityHelper createConnectivityHelper(Context context) {
        return new ConnectivityHelper(context);
    }
}
