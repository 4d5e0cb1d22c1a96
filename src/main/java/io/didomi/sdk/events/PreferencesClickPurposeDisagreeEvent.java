/*
 * Carries one purpose id; with no typed hook in EventListener, handle it in onEvent.
 */
package io.didomi.sdk.events;

public class PreferencesClickPurposeDisagreeEvent extends Event {
    private final String purposeId;

    public PreferencesClickPurposeDisagreeEvent(String purposeId) {
        this.purposeId = purposeId;
    }

    public String getPurposeId() {
        return purposeId;
    }
}
