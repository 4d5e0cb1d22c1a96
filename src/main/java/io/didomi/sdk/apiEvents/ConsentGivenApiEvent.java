/*
 * Builds the "consent.given" event from user, source and given-consent parameters.
 */
package io.didomi.sdk.apiEvents;

public class ConsentGivenApiEvent extends ApiEvent {
    public ConsentGivenApiEvent(User user, Source source, ConsentGivenApiEventParameters parameters) {
        super("consent.given", 1f, user, source, parameters);
    }
}
