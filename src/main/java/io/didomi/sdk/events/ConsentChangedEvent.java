/*
 * Carries no data; EventListener routes it to its consentChanged hook.
 */
package io.didomi.sdk.events;

public class ConsentChangedEvent extends Event {
}
