/*
 * Ranks each purpose by the position of the first category that names its id.
 */
package io.didomi.sdk.purpose;

import io.didomi.sdk.Purpose;

import java.util.List;

import java.util.Comparator;

/**
 * Orders purposes as their categories are listed; purposes without a category come last.
 */
public class PurposeCategoryComparator implements Comparator<Purpose> {

    private final List<PurposeCategory> categories;

    public PurposeCategoryComparator(List<PurposeCategory> categories) {
        this.categories = categories;
    }

    private int indexOf(Purpose purpose) {
        for (int i = 0; i < categories.size(); i++) {
            if (purpose.getId().equals(categories.get(i).getPurposeId())) return i;
        }
        // An unmatched purpose gets size(), which is past every real index, so it sorts after all
        // categorized purposes and ties with the others; with categories [a, b], purpose c ranks
        // 2, after b at 1.
        return categories.size();
    }

    @Override
    public int compare(Purpose first, Purpose second) {
        return Integer.compare(indexOf(first), indexOf(second));
    }
}
