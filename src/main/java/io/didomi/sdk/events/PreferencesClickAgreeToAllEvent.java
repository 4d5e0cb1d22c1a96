/*
 * Data-free marker; EventListener has no typed hook, so handle it in onEvent.
 */
package io.didomi.sdk.events;

public class PreferencesClickAgreeToAllEvent extends Event {
}
