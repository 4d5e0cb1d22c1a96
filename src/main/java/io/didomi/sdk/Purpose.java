/*
 * Holds one processing purpose. It adds an optional IAB id, flags and a display category to the
 * fields it shares with DataProcessing. VendorRepository builds these objects and marks custom
 * purposes essential through the package-private setter. Sets of purposes are turned into id sets
 * with getIds.
 */
package io.didomi.sdk;

import androidx.annotation.Nullable;

import io.didomi.sdk.models.DataProcessing;
import io.didomi.sdk.purpose.PurposeCategory;

import java.util.HashSet;
import java.util.Set;

/**
 * A purpose of processing: from the IAB vendor list (with its IAB id) or a custom purpose of the
 * configuration. Equal when the ids are equal.
 */
public class Purpose extends DataProcessing {

    @Nullable
    private final String iabId;
    private boolean essential;
    /**
     * Starts true, and this class has no setter for it, so a purpose reports consent unless other
     * code changes the field.
     */
    private boolean consent = true;
    private boolean legitimateInterest;
    private boolean specialFeature;
    private PurposeCategory category;

    public Purpose(String id, @Nullable String iabId, String name, String description, String descriptionLegal) {
        super(id, name, description, descriptionLegal);
        this.iabId = iabId;
    }

    /**
     * Collects the ids into a new HashSet. Purposes that share an id collapse into one entry, the
     * result has no order, and an empty input gives an empty set.
     */
    public static Set<String> getIds(Set<Purpose> purposes) {
        Set<String> ids = new HashSet<>();
        for (Purpose purpose : purposes) {
            ids.add(purpose.getId());
        }
        return ids;
    }

    public String getId() {
        return id;
    }

    @Nullable
    public String getIabId() {
        return iabId;
    }

    public boolean isEssential() {
        return essential;
    }

    /**
     * Package-private, so only code in io.didomi.sdk can call it. VendorRepository does so for
     * custom purposes named in the app's essential purposes.
     */
    void setEssential(boolean essential) {
        this.essential = essential;
    }

    public boolean isConsent() {
        return consent;
    }

    public boolean isLegitimateInterest() {
        return legitimateInterest;
    }

    public boolean isSpecialFeature() {
        return specialFeature;
    }

    public PurposeCategory getCategory() {
        return category;
    }

    public void setCategory(PurposeCategory category) {
        this.category = category;
    }
}
