/*
 * Fetches ICY metadata for a stream URL off the main thread and then, on the main thread, if the
 * current player media is a webradio, passes the title to MetadatasWorker and
 * BaseApplication.setCurrentSg. Chromecast's refresh timer starts one instance per 20 s poll.
 */
package fr.synonia.nrj.cast;

import android.os.AsyncTask;
import android.util.Log;

import fr.synonia.nrj.BaseApplication;
import fr.synonia.nrj.models.WebRadios;
import fr.synonia.nrj.player.NRJPlayer;
import fr.synonia.nrj.services.player.MetadatasWorker;

import java.io.IOException;
import java.net.URL;

public class MetadataTask extends AsyncTask<URL, Integer, IcyStreamMeta> {

    protected IcyStreamMeta streamMeta;

    @Override
    protected IcyStreamMeta doInBackground(URL... urls) {
        // Only the first URL is used.
        streamMeta = new IcyStreamMeta(urls[0]);

        try {
            // An IOException is only logged; the object is still returned, so onPostExecute runs
            // with whatever title it holds.
            streamMeta.refreshMeta();
        } catch (IOException e) {
            Log.e(MetadataTask.class.toString(), "" + e.getMessage());
        }

        return streamMeta;
    }

    /**
     * The IOException caught here comes from getTitle or updateMetaData.
     */
    protected void onPostExecute(IcyStreamMeta icyStreamMeta) {
        try {
            Log.d("SamLogIcy", "Task");
            Log.d("SamLogIcy", "" + icyStreamMeta.getTitle());
            // Skipped when the player has moved to non-webradio media while the fetch ran.
            if (NRJPlayer.getInstance().getCurrentMedia() instanceof WebRadios) {
                MetadatasWorker.updateMetaData(icyStreamMeta.getTitle());
                BaseApplication.setCurrentSg(icyStreamMeta.getTitle());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
