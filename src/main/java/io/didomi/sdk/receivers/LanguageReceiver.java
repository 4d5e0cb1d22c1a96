/*
 * A broadcast receiver whose only reaction to an intent is a debug log line naming the intent's
 * action; it changes no state.
 */
package io.didomi.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.didomi.sdk.Log;

/**
 * Told when the device locale changes.
 */
public class LanguageReceiver extends BroadcastReceiver {

    private final Context context;

    public LanguageReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Device language changed: " + intent.getAction());
    }
}
