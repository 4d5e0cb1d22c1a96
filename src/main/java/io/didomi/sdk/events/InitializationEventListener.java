package io.didomi.sdk.events;

/**
 * Listens to the end of the initialization only (ready or error).
 */
public class InitializationEventListener extends EventListener {
}
