/*
 * Reuses the parent's selection and translation logic and adds one header label for the TV screen.
 */
package io.didomi.sdk.purpose;

import io.didomi.sdk.LanguagesHelper;
import io.didomi.sdk.config.ConfigurationRepository;
import io.didomi.sdk.events.EventsRepository;

/**
 * The additional data processing selected in the TV purposes screen.
 */
public class TVDataProcessingDetailsViewModel extends DataProcessingDetailsViewModel {

    public TVDataProcessingDetailsViewModel(ConfigurationRepository configurationRepository, EventsRepository eventsRepository, LanguagesHelper languagesHelper) {
        super(configurationRepository, eventsRepository, languagesHelper);
    }

    public String getAdditionalDataProcessingHeaderLabel() {
        // The key is fixed, so the header is the same for every item and works before any item is
        // selected.
        return languagesHelper.getTranslation("additional_data_processing");
    }
}
