/*
 * Builds the "consent.asked" event from user, source and asked parameters.
 */
package io.didomi.sdk.apiEvents;

public class ConsentAskedApiEvent extends ApiEvent {
    public ConsentAskedApiEvent(User user, Source source, ConsentAskedApiEventParameters parameters) {
        super("consent.asked", 1f, user, source, parameters);
    }
}
