package io.didomi.sdk.functionalinterfaces;

import io.didomi.sdk.events.Event;

/**
 * Receives every event of the SDK.
 */
public interface DidomiEventListener {
    void onEvent(Event event);
}
