package io.didomi.sdk.apiEvents;

/**
 * Builds the "ui.action.shown.vendors" event; it carries no parameters object.
 */
public class UIActionShownVendorsApiEvent extends ApiEvent {
    public UIActionShownVendorsApiEvent(User user, Source source) {
        super("ui.action.shown.vendors", 1f, user, source, null);
    }
}
