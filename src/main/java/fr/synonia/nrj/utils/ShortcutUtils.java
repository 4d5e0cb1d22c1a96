/*
 * Publishes the app's dynamic launcher shortcuts and reports their use. generateShortcut builds
 * the three card shortcuts through card(), each opening MainActivity with its code under
 * EXTRA_SHORTCUT. It adds a radio shortcut when the stored last-listened id resolves to a radio,
 * then hands the whole list to the launcher at once. reportPlayUsed rebuilds the radio shortcut's
 * id from the same stored id, so both rely on the RADIO_SHORTCUT + id scheme.
 */
package fr.synonia.nrj.utils;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import java.util.ArrayList;
import java.util.List;

import fr.synonia.nrj.BaseApplication;
import fr.synonia.nrj.activities.MainActivity;
import fr.synonia.nrj.models.WebRadios;

/**
 * The app's launcher shortcuts: the radios (1), suggestions (2) and favorites (3) cards, which MainActivity
 * hands to HomeFragment as its shortcut code, and one to play the radio last listened to.
 */
public final class ShortcutUtils {
    public static final String EXTRA_SHORTCUT = "shortcut_key";
    public static final String EXTRA_RADIO_ID = "radio_id";
    /**
     * Prefix of the radio shortcut's id; if it changed in one place only, reportPlayUsed would
     * report an id that was never published.
     */
    static final String RADIO_SHORTCUT = "radio_";

    private ShortcutUtils() {
    }

    public static void generateShortcut(Context context) {
        List<ShortcutInfoCompat> shortcuts = new ArrayList<>();
        shortcuts.add(card(context, "radios", "Radios", 1));
        shortcuts.add(card(context, "suggestions", "Suggestions", 2));
        shortcuts.add(card(context, "favorites", "Favorites", 3));
        WebRadios last = BaseApplication.getRadioById(SharedUtils.getInstance(context).getLastListenedRadio());
        // When the stored id matches no radio, only the three cards are published.
        if (last != null) {
            Intent intent = new Intent(context, MainActivity.class).setAction(Intent.ACTION_VIEW)
                    .putExtra(EXTRA_RADIO_ID, last.getRadioId());
            shortcuts.add(new ShortcutInfoCompat.Builder(context, RADIO_SHORTCUT + last.getRadioId())
                    .setShortLabel(last.getName()).setIntent(intent).build());
        }
        // Replaces the whole dynamic set, so a radio shortcut published earlier disappears when no
        // last radio is found.
        ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts);
    }

    /** Tells the launcher the last radio's shortcut was used (a radio started playing). */
    public static void reportPlayUsed(Context context) {
        ShortcutManagerCompat.reportShortcutUsed(context, RADIO_SHORTCUT + SharedUtils.getInstance(context).getLastListenedRadio());
    }

    private static ShortcutInfoCompat card(Context context, String id, String label, int code) {
        Intent intent = new Intent(context, MainActivity.class).setAction(Intent.ACTION_VIEW).putExtra(EXTRA_SHORTCUT, code);
        return new ShortcutInfoCompat.Builder(context, id).setShortLabel(label).setIntent(intent).build();
    }
}
