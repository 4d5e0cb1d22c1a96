/*
 * Turns the single onEvent method into per-type hooks: it checks the event's class and calls the
 * matching empty method, so an app overrides only the hooks it needs.
 */
package io.didomi.sdk.events;

import io.didomi.sdk.functionalinterfaces.DidomiEventListener;

/**
 * Listener the app extends: one method per event type, all doing nothing unless overridden.
 */
public class EventListener implements DidomiEventListener {

    @Override
    public void onEvent(Event event) {
        // Checks run in order and the first match wins; preference-click events and any other type
        // match no branch and are dropped here.
        if (event instanceof ReadyEvent) ready((ReadyEvent) event);
        else if (event instanceof ErrorEvent) error((ErrorEvent) event);
        else if (event instanceof ConsentChangedEvent) consentChanged((ConsentChangedEvent) event);
        else if (event instanceof ShowNoticeEvent) showNotice((ShowNoticeEvent) event);
        else if (event instanceof HideNoticeEvent) hideNotice((HideNoticeEvent) event);
    }

    public void ready(ReadyEvent event) { }

    public void error(ErrorEvent event) { }

    public void consentChanged(ConsentChangedEvent event) { }

    public void showNotice(ShowNoticeEvent event) { }

    public void hideNotice(HideNoticeEvent event) { }
}
