/*
 * Empty base type of the event classes that EventsRepository hands out.
 */
package io.didomi.sdk.events;

public class Event {
}
