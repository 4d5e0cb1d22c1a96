/*
 * Carries no data; EventListener routes it to its hideNotice hook.
 */
package io.didomi.sdk.events;

public class HideNoticeEvent extends Event {
}
