/*
 * Carries no data; EventListener routes it to its ready hook.
 */
package io.didomi.sdk.events;

public class ReadyEvent extends Event {
}
