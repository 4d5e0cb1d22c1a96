/*
 * Replaces the Cast framework's handling of skip-next, skip-previous and toggle-playback actions
 * from Cast media intents with empty bodies, so this receiver ignores them.
 */
package fr.synonia.nrj.cast;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;

public class CastMediaReceiver extends MediaIntentReceiver {

    @Override
    protected void onReceiveActionSkipNext(Session session) {
    }

    @Override
    protected void onReceiveActionSkipPrev(Session session) {
    }

    @Override
    protected void onReceiveActionTogglePlayback(Session session) {
    }
}
