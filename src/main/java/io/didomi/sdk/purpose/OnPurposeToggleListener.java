/*
 * Callback receiving a purpose and its new state as an int.
 */
package io.didomi.sdk.purpose;

import io.didomi.sdk.Purpose;

public interface OnPurposeToggleListener {
    void onPurposeToggled(Purpose purpose, int newState);
}
