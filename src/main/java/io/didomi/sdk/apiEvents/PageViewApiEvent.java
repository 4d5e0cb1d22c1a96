/*
 * The "pageview" event passes null, so it carries no parameters.
 */
package io.didomi.sdk.apiEvents;

public class PageViewApiEvent extends ApiEvent {
    public PageViewApiEvent(User user, Source source) {
        super("pageview", 1f, user, source, null);
    }
}
