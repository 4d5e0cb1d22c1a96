/*
 * Supplies the notice screen with its texts, disagree-button visibility and theme colour, all read
 * from the app configuration. Each text getter passes the configured custom text to
 * LanguagesHelper together with a built-in translation key as fallback. Agree and disagree clicks
 * go through the shared SDK instance, which records the choice and then hides the notice.
 * Learn-more only triggers an event on the events repository.
 */
package io.didomi.sdk.notice;

import androidx.lifecycle.ViewModel;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.LanguagesHelper;
import io.didomi.sdk.Log;
import io.didomi.sdk.common.ButtonThemeHelper;
import io.didomi.sdk.config.AppConfiguration;
import io.didomi.sdk.config.ConfigurationRepository;
import io.didomi.sdk.events.EventsRepository;
import io.didomi.sdk.events.PreferencesClickViewPurposesEvent;
import io.didomi.sdk.exceptions.DidomiNotReadyException;

/**
 * The consent notice: its texts, and the user's answer (agree or disagree to all, then the notice
 * hides).
 */
public class ConsentNoticeViewModel extends ViewModel {

    private final ConfigurationRepository configurationRepository;
    private final EventsRepository eventsRepository;
    private final LanguagesHelper languagesHelper;

    public ConsentNoticeViewModel(ConfigurationRepository configurationRepository, EventsRepository eventsRepository, LanguagesHelper languagesHelper) {
        this.configurationRepository = configurationRepository;
        this.eventsRepository = eventsRepository;
        this.languagesHelper = languagesHelper;
    }

    /**
     * Walks the configuration on every call rather than caching it at construction, so each getter
     * reflects the repository's current configuration.
     */
    private AppConfiguration.Notice.Content content() {
        return configurationRepository.getAppConfiguration().getNotice().getContent();
    }

    public String getNoticeText() {
        // The configured text goes first and the built-in key second; every label getter below
        // follows the same pattern with its own key.
        return languagesHelper.getCustomTranslationWithDefault(content().getNoticeText(), "notice_message");
    }

    public String getAgreeButtonLabel() {
        return languagesHelper.getCustomTranslationWithDefault(content().getAgreeButtonLabel(), "agree");
    }

    public String getDisagreeButtonLabel() {
        return languagesHelper.getCustomTranslationWithDefault(content().getDisagreeButtonLabel(), "disagree");
    }

    public String getLearnMoreButtonLabel() {
        return languagesHelper.getCustomTranslationWithDefault(content().getLearnMoreButtonLabel(), "learn_more");
    }

    public String getPartnersButtonLabel() {
        return languagesHelper.getCustomTranslationWithDefault(content().getPartnersButtonLabel(), "view_our_partners");
    }

    public boolean isDisagreeButtonShown() {
        return configurationRepository.getAppConfiguration().getNotice().isNoticeDisagreeButtonShown();
    }

    public int getThemeColor() {
        return ButtonThemeHelper.calculateThemeColor(configurationRepository.getAppConfiguration().getTheme());
    }

    public void onAgreeButtonClicked() {
        try {
            // Consent is saved before the notice hides. If either call throws the not-ready
            // exception, the error is only logged; when the first call throws, hideNotice is
            // skipped and the notice stays on screen.
            Didomi.getInstance().setUserAgreeToAll();
            Didomi.getInstance().hideNotice();
        } catch (DidomiNotReadyException e) {
            Log.e("Unable to save the consent", e);
        }
    }

    public void onDisagreeButtonClicked() {
        try {
            Didomi.getInstance().setUserDisagreeToAll();
            Didomi.getInstance().hideNotice();
        } catch (DidomiNotReadyException e) {
            Log.e("Unable to save the consent", e);
        }
    }

    public void onLearnMoreButtonClicked() {
        // Unlike the two buttons above, this records no consent and does not hide the notice
        // itself.
        eventsRepository.triggerEvent(new PreferencesClickViewPurposesEvent());
    }
}
