/*
 * Comparator that gets its sort keys from LanguagesHelper.
 */
package io.didomi.sdk.purpose;

import io.didomi.sdk.LanguagesHelper;
import io.didomi.sdk.models.DataProcessing;

import java.util.Comparator;

/**
 * Orders by translated name.
 */
public class DataProcessingNameComparator implements Comparator<DataProcessing> {

    private final LanguagesHelper languagesHelper;

    public DataProcessingNameComparator(LanguagesHelper languagesHelper) {
        this.languagesHelper = languagesHelper;
    }

    @Override
    public int compare(DataProcessing first, DataProcessing second) {
        // Case is ignored, so "ads" and "Ads" compare equal and keep their input order under a
        // stable sort. Both names are translated again on every comparison.
        return languagesHelper.getTranslation(first.getName()).compareToIgnoreCase(languagesHelper.getTranslation(second.getName()));
    }
}
