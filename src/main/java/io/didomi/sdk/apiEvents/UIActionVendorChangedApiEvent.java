package io.didomi.sdk.apiEvents;

/**
 * Builds the "ui.action.changed.vendor" event; it carries no parameters object.
 */
public class UIActionVendorChangedApiEvent extends ApiEvent {
    public UIActionVendorChangedApiEvent(User user, Source source) {
        super("ui.action.changed.vendor", 1f, user, source, null);
    }
}
