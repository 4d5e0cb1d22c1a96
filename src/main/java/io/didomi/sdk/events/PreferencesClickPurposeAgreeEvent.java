/*
 * Carries one purpose id; EventListener has no typed hook, so read it in onEvent.
 */
package io.didomi.sdk.events;

public class PreferencesClickPurposeAgreeEvent extends Event {
    private final String purposeId;

    public PreferencesClickPurposeAgreeEvent(String purposeId) {
        this.purposeId = purposeId;
    }

    public String getPurposeId() {
        return purposeId;
    }
}
