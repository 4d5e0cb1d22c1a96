/*
 * Hooked to the player's events, it writes to the debug log when the track selection changes. For
 * each renderer slot that has a selection, it logs the selection's first format. When no slot has
 * a selection although tracks exist, it logs how many track groups there were.
 */
package fr.synonia.nrj.services.player;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import timber.log.Timber;

/** Logs the tracks the player selected when they change (format, bitrate), or that none could be played. */
public class TrackSelectionListener implements Player.EventListener {
    private final DefaultTrackSelector trackSelector;

    public TrackSelectionListener(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    @Override
    public void onTracksChanged(@NonNull TrackGroupArray trackGroups, @NonNull TrackSelectionArray trackSelections) {
        // Without mapped track info the selector has not mapped tracks to renderers yet, so
        // nothing is logged.
        if (trackSelector.getCurrentMappedTrackInfo() == null) return;
        boolean any = false;
        for (int i = 0; i < trackSelections.length; i++) {
            TrackSelection selection = trackSelections.get(i);
            if (selection == null) continue;
            any = true;
            // The first format stands for the whole selection. Its bitrate is Format.NO_VALUE (-1)
            // when unknown.
            Format format = selection.getFormat(0);
            Timber.d("Track selected: %s %s bit/s", format.sampleMimeType, format.bitrate);
        }
        // With no selection among 2 groups, this logs "No track of 2 can be played". An empty
        // track list logs nothing.
        if (!any && trackGroups.length > 0) Timber.d("No track of %d can be played", trackGroups.length);
    }
}
