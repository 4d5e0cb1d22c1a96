/*
 * Data-free marker without a typed hook; only onEvent overrides see it.
 */
package io.didomi.sdk.events;

public class PreferencesClickAgreeToAllPurposesEvent extends Event {
}
