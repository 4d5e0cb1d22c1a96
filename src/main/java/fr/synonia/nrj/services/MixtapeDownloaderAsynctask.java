/*
 * Downloads a mixtape on AsyncTask's background thread. It derives the file name from the url's
 * hash, so one url always maps to one file. It streams the HTTP body into that file in 16 KB
 * chunks. Only after a complete, uncancelled read does it set the mixtape's local path and store
 * it through SharedUtils. onPostExecute then drops the application's task entry for that url on
 * the main thread.
 */
package fr.synonia.nrj.services;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import fr.synonia.nrj.BaseApplication;
import fr.synonia.nrj.models.Mixtape;
import fr.synonia.nrj.utils.SharedUtils;

/**
 * Downloads a mixtape into the app's files ("mixtapes" folder), then records it, with its local file,
 * among the downloaded mixtapes. A failed download leaves no file and records nothing.
 */
public class MixtapeDownloaderAsynctask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Changed by setLocalUrl before it is stored, so the stored copy carries the file path.
     */
    private final Mixtape mixtape;

    public MixtapeDownloaderAsynctask(Mixtape mixtape) {
        this.mixtape = mixtape;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Context context = BaseApplication.Companion.getContext();
        File folder = new File(context.getFilesDir(), "mixtapes");
        // Integer.toHexString reads the hash as unsigned, so a hash of -1 gives "ffffffff.mp3".
        File file = new File(folder, Integer.toHexString(mixtape.getUrl().hashCode()) + ".mp3");
        // Checked before any connection opens. If the folder cannot be made, the method returns
        // false with nothing written.
        if (!folder.isDirectory() && !folder.mkdirs()) return false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mixtape.getUrl()).openConnection();
            try {
                // Returns before the file is opened, so a non-200 reply creates no file. The
                // finally block still disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    // Stops at end of stream, when read returns -1, or as soon as the task is
                    // cancelled, which leaves a partial file.
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also covers failures while opening the connection. Any bytes already written are
            // discarded.
            file.delete();
            return false;
        }
        // Checked after the streams close, so a cancelled partial download is deleted instead of
        // recorded.
        if (isCancelled()) {
            file.delete();
            return false;
        }
        mixtape.setLocalUrl(file.getAbsolutePath());
        SharedUtils.getInstance(context).addMixtape(mixtape);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean done) {
        // Runs whatever doInBackground returned and frees the entry keyed by the mixtape url.
        BaseApplication.Companion.getMixtapesAsyncTasks().remove(mixtape.getUrl());
    }
}
