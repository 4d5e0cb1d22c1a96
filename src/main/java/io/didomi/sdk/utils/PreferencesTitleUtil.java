/*
 * Resolves the preferences title from the configured custom title text, passing the "settings" key
 * as default, and writes a title into a view's header.
 */
package io.didomi.sdk.utils;

import android.view.View;
import android.widget.TextView;

import io.didomi.sdk.LanguagesHelper;
import io.didomi.sdk.R;
import io.didomi.sdk.config.ConfigurationRepository;

public class PreferencesTitleUtil {

    public static String getPreferencesTitle(ConfigurationRepository configurationRepository, LanguagesHelper languagesHelper) {
        return languagesHelper.getCustomTranslationWithDefault(
                configurationRepository.getAppConfiguration().getPreferences().getContent().getTitle(), "settings");
    }

    /**
     * Shows the title in the screen's header (preferences_title).
     */
    public static void displayPreferencesTitle(View view, String title) {
        // The view must contain a preferences_title child; otherwise findViewById returns null and
        // setText throws.
        TextView titleView = view.findViewById(R.id.preferences_title);
        titleView.setText(title);
    }
}
