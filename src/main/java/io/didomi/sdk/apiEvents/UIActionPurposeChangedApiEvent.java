package io.didomi.sdk.apiEvents;

/**
 * Builds the "ui.action.changed.purpose" event; it carries no parameters object.
 */
public class UIActionPurposeChangedApiEvent extends ApiEvent {
    public UIActionPurposeChangedApiEvent(User user, Source source) {
        super("ui.action.changed.purpose", 1f, user, source, null);
    }
}
