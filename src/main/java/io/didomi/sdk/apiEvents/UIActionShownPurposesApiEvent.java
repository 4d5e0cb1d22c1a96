package io.didomi.sdk.apiEvents;

/**
 * Builds the "ui.action.shown.purposes" event; it carries no parameters object.
 */
public class UIActionShownPurposesApiEvent extends ApiEvent {
    public UIActionShownPurposesApiEvent(User user, Source source) {
        super("ui.action.shown.purposes", 1f, user, source, null);
    }
}
