package fr.synonia.nrj.utils;

import android.content.Context;

import com.squareup.picasso.Picasso;

import fr.synonia.nrj.BaseApplication;

/** The app's one Picasso, built on the application context (a null context falls back to it). */
public final class PicassoUtils {
    private static Picasso picasso;

    private PicassoUtils() {
    }

    public static synchronized Picasso with(Context context) {
        if (picasso == null) {
            Context base = context != null ? context : BaseApplication.getContext();
            picasso = new Picasso.Builder(base.getApplicationContext()).build();
        }
        return picasso;
    }
}
