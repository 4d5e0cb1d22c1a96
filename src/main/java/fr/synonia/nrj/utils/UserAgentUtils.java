/*
 * Builds the User-Agent value from the "NRJ" prefix, "Android", the upper-cased url_path_lang
 * resource and the version literal, e.g. NRJ_Android_FR_7.0.2 when that resource is "fr".
 */
package fr.synonia.nrj.utils;

import fr.synonia.nrj.BaseApplication;
import fr.synonia.nrj.R;

public final class UserAgentUtils {

    public static final String USER_AGENT = "User-Agent";

    private UserAgentUtils() {
    }

    public static String getUserAgent() {
        return getAppPrefix() + "_Android_" + BaseApplication.Companion.getContext().getString(R.string.url_path_lang).toUpperCase() + "_7.0.2";
    }

    private static String getAppPrefix() {
        return "NRJ";
    }
}
