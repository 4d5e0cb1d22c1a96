/*
 * Builds plain text from a mixtape, a podcast episode or a radio. One private method wraps that
 * text in an ACTION_SEND chooser titled with the app name.
 */
package fr.synonia.nrj.utils;

import android.content.Context;
import android.content.Intent;

import fr.synonia.nrj.BaseApplication;
import fr.synonia.nrj.R;
import fr.synonia.nrj.models.Metadata;
import fr.synonia.nrj.models.Mixtape;
import fr.synonia.nrj.models.PodcastEpisode;
import fr.synonia.nrj.models.WebRadios;

/** Shares what is playing through the system's share sheet. */
public final class ShareUtils {
    private ShareUtils() {
    }

    public static void shareMixtape(Mixtape mixtape) {
        share(mixtape.getTitle() + " " + mixtape.getUrl());
    }

    public static void sharePodcast(PodcastEpisode episode) {
        share(episode.getTitle() + " " + episode.getUrl());
    }

    /** The radio, with the song on air when there is one. */
    public static void shareRadio(WebRadios radio, Metadata song) {
        String text = radio.getName();
        // Song "Title" by "Artist" on radio "Hits" gives "Title - Artist / Hits".
        if (song != null) text = song.getTitle() + " - " + song.getArtistName() + " / " + text;
        share(text);
    }

    private static void share(String text) {
        Context context = BaseApplication.getContext();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, context.getString(R.string.app_name));
        // The chooser starts from the application context rather than an activity, which Android
        // allows only with FLAG_ACTIVITY_NEW_TASK.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
