package io.didomi.sdk;

import android.content.res.Resources;

import androidx.annotation.Nullable;

import io.didomi.sdk.config.AppConfiguration;
import io.didomi.sdk.config.ConfigurationRepository;

import java.util.Locale;
import java.util.Map;

/**
 * Texts in the selected language: the configuration's "texts" (key → language → text). The device
 * language is selected when the configuration enables it, else the default language.
 */
public class LanguagesHelper {

    private final ConfigurationRepository configurationRepository;
    private String selectedLanguage;

    public LanguagesHelper(Resources resources, ContextHelper contextHelper, ConfigurationRepository configurationRepository) {
        this.configurationRepository = configurationRepository;
        String deviceLanguage = resources.getConfiguration().getLocales().get(0).getLanguage();
        selectedLanguage = checkIfLanguageIsEnabledAndAvailable(deviceLanguage) ? deviceLanguage : getDefaultLanguage();
    }

    private String getDefaultLanguage() {
        return configurationRepository.getAppConfiguration().getLanguages().getDefaultLanguage();
    }

    @Nullable
    private String pick(@Nullable Map<String, String> texts) {
        if (texts == null) return null;
        String text = texts.get(selectedLanguage);
        if (text == null || text.isEmpty()) text = texts.get(getDefaultLanguage());
        return text == null || text.isEmpty() ? null : text;
    }

    /**
     * The text of the key in the selected language; a key the configuration does not hold is
     * returned as it is (IAB purposes carry their plain names).
     */
    public String getTranslation(String key) {
        String text = pick(getText(key));
        return text != null ? text : key;
    }

    public String getTranslatedText(String key) {
        return getTranslation(key);
    }

    /**
     * The text with each placeholder (e.g. "{url}") replaced by its value.
     */
    public String getTranslatedText(String key, Map<String, String> params) {
        String text = getTranslation(key);
        for (Map.Entry<String, String> param : params.entrySet()) {
            text = text.replace(param.getKey(), param.getValue() == null ? "" : param.getValue());
        }
        return text;
    }

    /**
     * The text of the custom map in the selected language, or else the text of the default key.
     */
    public String getCustomTranslationWithDefault(@Nullable Map<String, String> custom, String defaultKey) {
        String text = pick(custom);
        return text != null ? text : getTranslation(defaultKey);
    }

    @Nullable
    public Map<String, String> getText(String textName) {
        return configurationRepository.getAppConfiguration().getTextsConfiguration().get(textName);
    }

    public void updateSelectedLanguage(String language) throws Exception {
        if (!checkIfLanguageIsEnabledAndAvailable(language)) {
            throw new Exception("Language " + language + " is not enabled");
        }
        selectedLanguage = language.toLowerCase(Locale.ROOT);
    }

    public boolean checkIfLanguageIsEnabledAndAvailable(String language) {
        AppConfiguration.Languages languages = configurationRepository.getAppConfiguration().getLanguages();
        return language != null && (languages.getEnabled().contains(language.toLowerCase(Locale.ROOT))
                || language.equalsIgnoreCase(languages.getDefaultLanguage()));
    }
}
