/*
 * Static date helpers: the current time, parsing of ISO strings with milliseconds in UTC, and
 * GMT-formatted timestamps. Each format is built anew on every call, so no SimpleDateFormat
 * instance is shared between callers.
 */
package io.didomi.sdk;

import androidx.annotation.Nullable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates in the ISO 8601 form (UTC) that the consent token and the configuration use.
 */
public class DateHelper {

    public static Date getCurrentDate() {
        return new Date();
    }

    public static DateFormat getDateFormatForISOString() {
        // The Z is a literal and the zone is fixed to UTC. Strings must therefore carry
        // milliseconds and a Z; one without the .SSS part, or with an offset such as +02:00, fails
        // to parse.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    @Nullable
    public static Date fromISOString(String value) {
        if (value == null) return null;
        try {
            return getDateFormatForISOString().parse(value);
        } catch (ParseException e) {
            // A null and an unparseable value both give null; only the second is logged.
            Log.e("Invalid ISO date " + value, e);
            return null;
        }
    }

    public static boolean isDateInThePast(Date date) {
        return date.before(getCurrentDate());
    }

    public static String getGMTTimestamp(long timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(timestamp));
    }

    public static long getTimestamp() {
        return System.currentTimeMillis();
    }
}
