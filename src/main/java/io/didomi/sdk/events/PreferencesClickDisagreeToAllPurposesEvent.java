/*
 * Data-free marker with no EventListener hook; override onEvent to receive it.
 */
package io.didomi.sdk.events;

public class PreferencesClickDisagreeToAllPurposesEvent extends Event {
}
