/*
 * Builds a complete ApiEvent for a given event type. It copies the current consent token,
 * advertising id, country, organization user fields, consent string and TCF version into a User.
 * The API key, package name and SDK version go into a Source, and a switch then picks the event
 * class for the type. The repositories and helpers passed in are only read.
 */
package io.didomi.sdk.apiEvents;

import io.didomi.sdk.ConsentRepository;
import io.didomi.sdk.ContextHelper;
import io.didomi.sdk.CountryHelper;
import io.didomi.sdk.DateHelper;
import io.didomi.sdk.UserRepository;
import io.didomi.sdk.config.ConfigurationRepository;

public class ApiEventsFactory {

    public static ApiEvent create(ApiEventType type, ApiEventParameters parameters, ContextHelper contextHelper, CountryHelper countryHelper, ConfigurationRepository configurationRepository, ConsentRepository consentRepository, UserRepository userRepository) {

        DateHelper.getCurrentDate();

        // Token takes the user id and its type, the created and updated dates, and the enabled and
        // disabled ids for purposes, legitimate-interest purposes, vendors and legitimate-interest
        // vendors. Each value is read through a separate getConsentToken() call.
        Token token = new Token(consentRepository.getConsentToken().getUserId(), consentRepository.getConsentToken().getUserIdType(), consentRepository.getConsentToken().getCreated(), consentRepository.getConsentToken().getUpdated(), consentRepository.getConsentToken().getEnabledPurposeIds(), consentRepository.getConsentToken().getDisabledPurposeIds(), consentRepository.getConsentToken().getEnabledLegitimatePurposeIds(), consentRepository.getConsentToken().getDisabledLegitimatePurposeIds(), consentRepository.getConsentToken().getEnabledVendorIds(), consentRepository.getConsentToken().getDisabledVendorIds(), consentRepository.getConsentToken().getEnabledLegIntVendorIds(), consentRepository.getConsentToken().getDisabledLegIntVendorIds());
        // The advertising id is sent with the fixed id type "adid", followed by the organization
        // user id and its authentication fields.
        User user = new User(contextHelper.getAdvertisingId(), "adid", countryHelper.getCode(), token,
                contextHelper.getAgentName(), userRepository.getOrganizationUserId(), userRepository.getOrganizationUserIdAuthAlgorithm(), userRepository.getOrganizationUserIdAuthSid(), userRepository.getOrganizationUserIdAuthSalt(), userRepository.getOrganizationUserIdAuthDigest(), consentRepository.getConsentString(), consentRepository.getTCFVersion(), consentRepository.getGoogleAdditionalConsent());
        Source source = new Source(configurationRepository.getApiKey(), contextHelper.getPackageName(), contextHelper.getSDKVersionName());

        // Only CONSENT_ASKED and CONSENT_GIVEN use parameters, cast to their own classes, so a
        // parameters object of another class throws ClassCastException; the other types ignore
        // them.
        switch (type) {
            case PAGE_VIEW:
                return new PageViewApiEvent(user, source);
            case CONSENT_ASKED:
                return new ConsentAskedApiEvent(user, source, (ConsentAskedApiEventParameters) parameters);
            case CONSENT_GIVEN:
                return new ConsentGivenApiEvent(user, source, (ConsentGivenApiEventParameters) parameters);
            case UI_ACTION_SHOWN_PURPOSES:
                return new UIActionShownPurposesApiEvent(user, source);
            case UI_ACTION_SHOWN_VENDORS:
                return new UIActionShownVendorsApiEvent(user, source);
            case UI_ACTION_PURPOSE_CHANGED:
                return new UIActionPurposeChangedApiEvent(user, source);
            case UI_ACTION_VENDOR_CHANGED:
                return new UIActionVendorChangedApiEvent(user, source);
            // Any other type yields null, which is returned to the caller as is.
            default:
                return null;
        }
    }
}
