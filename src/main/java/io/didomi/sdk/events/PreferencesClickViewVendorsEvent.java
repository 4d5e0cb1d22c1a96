/*
 * Data-free marker; EventListener skips it, so read it in onEvent.
 */
package io.didomi.sdk.events;

public class PreferencesClickViewVendorsEvent extends Event {
}
