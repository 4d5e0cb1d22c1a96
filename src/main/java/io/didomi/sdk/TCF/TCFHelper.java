/*
 * Helpers for the SharedPreferences keys that hold consent data. They remove a given set of keys,
 * set the CMP-present flag, and turn a set of numeric ids into a fixed-length string of '0' and
 * '1' characters.
 */
package io.didomi.sdk.TCF;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TCFHelper {

    public static void clearSharedPreferences(SharedPreferences sharedPreferences, String[] allKeys) {

        // Present keys are gathered first, so an editor is opened and applied only when at least
        // one key exists; keys absent from the store are ignored.
        List<String> keysToRemove = new ArrayList<>();

        for (String key : allKeys) {
            if (sharedPreferences.contains(key)) {
                keysToRemove.add(key);
            }
        }

        if (keysToRemove.size() > 0) {

            SharedPreferences.Editor editor = sharedPreferences.edit();

            for (String key : keysToRemove) {
                editor.remove(key);
            }

            editor.apply();
        }
    }

    /**
     * Position i of the result is '1' when id i+1 is in enabledIds, so ids are 1-based; e.g.
     * enabledIds {1, 3} with maxId 4 gives "1010". Ids below 1 or above maxId are ignored, maxId 0
     * gives "" and a null maxId fails on unboxing.
     */
    protected static String getBitString(Set<Integer> enabledIds, Integer maxId) {
        Boolean[] consentArray = new Boolean[maxId];

        // Fill the consent array with true/false to transform into a single string below.
        for (int i = 0; i < maxId; i++) {
            if (enabledIds.contains(i + 1)) {
                consentArray[i] = true;
            } else {
                consentArray[i] = false;
            }
        }

        // Transform into a single string
        StringBuilder concatString = new StringBuilder();
        for (int index = 0; index < consentArray.length; index++) {
            concatString.append(consentArray[index] ? "1" : "0");
        }

        return concatString.toString();
    }

    public static void handleCMPPresentFlag(SharedPreferences sharedPreferences) {
        // The flag is written when it is false or absent, and left alone once it is true.
        if (!sharedPreferences.getBoolean("IABConsent_CMPPresent", false)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("IABConsent_CMPPresent", true);
            editor.apply();
        }
    }
}
