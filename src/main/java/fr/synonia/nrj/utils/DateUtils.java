package fr.synonia.nrj.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateUtils {
    /** The format of the live video dates of the app's API. */
    public static final DateFormat liveDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private DateUtils() {
    }
}
