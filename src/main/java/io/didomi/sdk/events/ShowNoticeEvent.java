/*
 * Carries no data; EventListener routes it to its showNotice hook.
 */
package io.didomi.sdk.events;

public class ShowNoticeEvent extends Event {
}
