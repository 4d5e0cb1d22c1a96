/*
 * Keeps the registered listeners and delivers each event to them in turn, reposting itself to the
 * main looper first when called from another thread.
 */
package io.didomi.sdk.events;

import android.os.Handler;
import android.os.Looper;

import io.didomi.sdk.Log;
import io.didomi.sdk.functionalinterfaces.DidomiEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each event to every registered listener, on the main thread (the listeners show and hide
 * screens).
 */
public class EventsRepository {

    /**
     * Copy-on-write, so a listener added or removed during delivery does not disturb the loop in
     * progress, which keeps its snapshot.
     */
    private final List<DidomiEventListener> listeners = new CopyOnWriteArrayList<>();

    public void addEventListener(DidomiEventListener listener) {
        listeners.add(listener);
    }

    public void removeEventListener(DidomiEventListener listener) {
        listeners.remove(listener);
    }

    public void triggerEvent(Event event) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Reposts the same call and returns at once, so delivery happens later, after
            // triggerEvent has returned.
            new Handler(Looper.getMainLooper()).post(() -> triggerEvent(event));
            return;
        }
        for (DidomiEventListener listener : listeners) {
            // An exception from one listener is logged, and the remaining listeners still receive
            // the event.
            try {
                listener.onEvent(event);
            } catch (Exception e) {
                Log.e("Error while handling event " + event.getClass().getSimpleName(), e);
            }
        }
    }
}
