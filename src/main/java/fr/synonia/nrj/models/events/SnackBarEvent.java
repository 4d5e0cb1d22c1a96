/*
 * Bundles a message, an action label and the click listener to run, all fixed at construction.
 */
package fr.synonia.nrj.models.events;

import android.view.View;

/** A message to show in a snack bar, with an action. */
public class SnackBarEvent {
    /**
     * Both are Android resource ids, not text, to be resolved by whoever shows the snack bar.
     */
    private final int messageRes;
    private final int actionRes;
    private final View.OnClickListener action;

    public SnackBarEvent(int messageRes, int actionRes, View.OnClickListener action) {
        this.messageRes = messageRes;
        this.actionRes = actionRes;
        this.action = action;
    }

    public int getMessageRes() {
        return messageRes;
    }

    public int getActionRes() {
        return actionRes;
    }

    public View.OnClickListener getAction() {
        return action;
    }
}
