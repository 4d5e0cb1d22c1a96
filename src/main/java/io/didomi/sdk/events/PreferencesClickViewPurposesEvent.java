/*
 * Data-free marker that ConsentNoticeViewModel triggers when the learn-more button is clicked.
 */
package io.didomi.sdk.events;

public class PreferencesClickViewPurposesEvent extends Event {
}
