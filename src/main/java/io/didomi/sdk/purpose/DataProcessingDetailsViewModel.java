/*
 * Holds the data processing picked for the details view and returns its texts translated through
 * LanguagesHelper, while the screen title comes from PreferencesTitleUtil. The fields are
 * protected so the TV subclass can reuse them.
 */
package io.didomi.sdk.purpose;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModel;

import io.didomi.sdk.LanguagesHelper;
import io.didomi.sdk.config.ConfigurationRepository;
import io.didomi.sdk.events.EventsRepository;
import io.didomi.sdk.models.DataProcessing;
import io.didomi.sdk.utils.PreferencesTitleUtil;

/**
 * The data processing selected in the preferences, with its texts in the selected language.
 */
public class DataProcessingDetailsViewModel extends ViewModel {

    protected final ConfigurationRepository configurationRepository;
    protected final LanguagesHelper languagesHelper;
    @Nullable
    protected DataProcessing selectedItem;

    public DataProcessingDetailsViewModel(ConfigurationRepository configurationRepository, EventsRepository eventsRepository, LanguagesHelper languagesHelper) {
        this.configurationRepository = configurationRepository;
        this.languagesHelper = languagesHelper;
    }

    public void setSelectedItem(@Nullable DataProcessing item) {
        selectedItem = item;
    }

    /**
     * Check this before the text getters: they dereference selectedItem and throw
     * NullPointerException while it is null.
     */
    public boolean isInitialized() {
        return selectedItem != null;
    }

    public String getAppTitle() {
        return PreferencesTitleUtil.getPreferencesTitle(configurationRepository, languagesHelper);
    }

    public String getName() {
        // Each text getter translates the stored value at call time; no translated result is kept.
        return languagesHelper.getTranslation(selectedItem.getName());
    }

    public String getDescription() {
        return languagesHelper.getTranslation(selectedItem.getDescription());
    }

    public String getDescriptionLegal() {
        return languagesHelper.getTranslation(selectedItem.getDescriptionLegal());
    }
}
