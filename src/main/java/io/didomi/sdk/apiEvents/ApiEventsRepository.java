/*
 * Queues API events and posts them to the events endpoint. Each trigger method builds an event
 * through ApiEventsFactory and hands it to requestToTriggerEvent. That method drops the event
 * unless the user is sampled in and no post is pending, then queues it in eventsArray and posts on
 * the DidomiExecutor. With more than one event queued the whole queue is posted, otherwise just
 * the new event. The instance is its own HTTP listener: success clears the queue, failure or no
 * connection keeps it, and onBackOnline posts what remains.
 */
package io.didomi.sdk.apiEvents;

import com.google.gson.Gson;

import io.didomi.sdk.ConsentRepository;
import io.didomi.sdk.ContextHelper;
import io.didomi.sdk.CountryHelper;
import io.didomi.sdk.DidomiExecutor;
import io.didomi.sdk.Log;
import io.didomi.sdk.UserRepository;
import io.didomi.sdk.config.ConfigurationRepository;
import io.didomi.sdk.remote.ConnectivityHelper;
import io.didomi.sdk.remote.ConnectivityListener;
import io.didomi.sdk.remote.HttpRequestHelper;
import io.didomi.sdk.remote.HttpResponseJSONListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class ApiEventsRepository implements HttpResponseJSONListener, ConnectivityListener {

    /**
     * Event types already fired by this instance; every trigger method except the consent-given
     * one checks and fills it, so those types fire at most once.
     */
    private Set<ApiEventType> triggeredEvents;
    private ArrayList<ApiEvent> eventsArray = new ArrayList<>();
    private ContextHelper contextHelper;
    private CountryHelper countryHelper;
    private ConfigurationRepository configurationRepository;
    private ConsentRepository consentRepository;
    private UserRepository userRepository;
    private ConnectivityHelper connectivityHelper;
    private HttpRequestHelper httpRequestHelper;
    private Gson gson;
    private boolean isSending = false; // Whether a call to the API is still waiting for its response.

    public ApiEventsRepository(ContextHelper contextHelper, CountryHelper countryHelper, ConnectivityHelper connectivityHelper, HttpRequestHelper httpRequestHelper, ConfigurationRepository configurationRepository, ConsentRepository consentRepository, UserRepository userRepository) {
        this.triggeredEvents = new HashSet<>();
        this.contextHelper = contextHelper;
        this.countryHelper = countryHelper;
        this.connectivityHelper = connectivityHelper;
        this.httpRequestHelper = httpRequestHelper;
        this.configurationRepository = configurationRepository;
        this.consentRepository = consentRepository;
        this.userRepository = userRepository;
        gson = new Gson();
    }

    private void dispatchEvent(ApiEvent event) {
        // Posts the single event or all queued events at once
        triggerEvent(event);
    }

    private void postEvent(ApiEvent event) {
        // Posts a single event object, while postEvents posts the queue as a JSON array; both
        // report back to this instance's onSuccess and onFailure.
        httpRequestHelper.doPostCall(contextHelper.getAPIURL() + "events", gson.toJson(event), this);
    }

    private void postEvents() {
        httpRequestHelper.doPostCall(contextHelper.getAPIURL() + "events", gson.toJson(eventsArray), this);
    }

    /**
     * Parses hexadecimal text, e.g. "80" gives 128; non-hex input throws NumberFormatException.
     */
    private static int hexToDec(String hex) {
        return Integer.parseInt(hex, 16);
    }

    private void removeEvents() {
        //Removes events that were just sent
        if (eventsArray.size() > 0) {
            eventsArray.clear();
        }
    }

    private void requestToTriggerEvent(final ApiEvent event) {
        // A skipped event is neither queued nor retried.
        if (shouldSkipEvent(event)) return;
        eventsArray.add(event);
        // isSending is set before the connectivity check; when offline, onFailure(null) resets it
        // at once and the event stays queued for onBackOnline.
        isSending = true;
        if (!connectivityHelper.isConnected()) {
            onFailure(null);
            return;
        }
        // The size check in triggerEvent runs later on the executor and sees the queue as it is at
        // that moment.
        DidomiExecutor.getInstance().execute(() -> dispatchEvent(event));
    }

    private void sendEvents() {
        DidomiExecutor.getInstance().execute(this::postEvents);
    }

    private void sendRemainingEvents() {
        // An empty queue leaves isSending unchanged and posts nothing.
        if (eventsArray.size() == 0) return;
        isSending = true;
        sendEvents();
    }

    public static boolean shouldEventBeSent(String hash, double rate) {
        if (hash == null || hash.length() == 0) return false;
        try {
            final int maxChars = 36;
            if (hash.length() != maxChars) return false;
            if (hash.equals("00000000-0000-0000-0000-000000000000")) return false;
            // Rates outside (0, 1] send nothing, and a rate of exactly 1 passes every hash that
            // reaches this line.
            if (rate <= 0 || rate > 1) return false;
            // The last two characters are read as a hex number from 0 to 255 and scaled to 0..1.
            // For example, a hash ending "80" gives 128/255 ≈ 0.502, sent at rate 0.6 but not at
            // 0.5, while "ff" gives 1.0 and is sent only at rate 1. Non-hex endings throw and fall
            // to the catch.
            return hexToDec(hash.substring(hash.length() - 2)) / 255.0 <= rate;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void triggerEvent(ApiEvent event) {
        // More than one queued event means earlier ones are still waiting, so the whole array goes
        // out in one post; a lone event is posted as a single object.
        if (eventsArray.size() > 1) {
            sendEvents();
        } else {
            sendEvent(event);
        }
    }

    /**
     * Returns the live queue itself, so changes made through it affect what is posted.
     */
    public ArrayList<ApiEvent> getEventsArray() {
        return eventsArray;
    }

    public HttpRequestHelper getHttpRequestHelper() {
        return httpRequestHelper;
    }

    public Set<ApiEventType> getTriggeredEvents() {
        return triggeredEvents;
    }

    @Override
    public void onBackOnline() {
        // Reposts the queue only when no post is pending.
        if (!isSending) sendRemainingEvents();
    }

    @Override
    public void onFailure(JSONObject responseObject) {
        // Events stay in eventsArray and go out with the next post or when connectivity returns.
        isSending = false;
        Log.i("API events queued because previous sending failed");
    }

    @Override
    public void onSuccess(JSONObject responseObject) {
        // Clearing the whole queue drops only events already sent: while isSending is true,
        // shouldSkipEvent rejects new events, so none are added during a post.
        isSending = false;
        Log.i("API events sent");
        //Remove the events that were just sent
        removeEvents();
    }

    public void sendEvent(final ApiEvent event) {
        // Posts directly, with no sampling check, no queueing and no change to isSending.
        DidomiExecutor.getInstance().execute(() -> postEvent(event));
    }

    public boolean shouldSkipEvent(ApiEvent event) {
        try {
            // An event is kept only when its user id passes shouldEventBeSent and no post is
            // pending; otherwise it is dropped, not queued. Any exception, such as a null user,
            // also skips it.
            return !(shouldEventBeSent(event.getUser().getId(), event.getThresholdRate()) && !isSending);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public void triggerConsentAskedEvent(Set<String> purposesEnabled, Set<String> purposesDisabled, Set<String> vendorsEnabled, Set<String> vendorsDisabled, String consentString) {
        if (!triggeredEvents.contains(ApiEventType.CONSENT_ASKED)) {
            ApiEventParameters parameters = new ConsentAskedApiEventParameters(purposesEnabled, purposesDisabled, vendorsEnabled, vendorsDisabled, consentString);
            ApiEvent event = ApiEventsFactory.create(ApiEventType.CONSENT_ASKED, parameters, contextHelper, countryHelper, configurationRepository, consentRepository, userRepository);
            requestToTriggerEvent(event);
            // The type is marked even when requestToTriggerEvent dropped the event, so this
            // instance does not try it again.
            triggeredEvents.add(ApiEventType.CONSENT_ASKED);
        }
    }

    public void triggerConsentGivenEvent(Set<String> purposesEnabled, Set<String> purposesDisabled, Set<String> purposesLI, Set<String> purposesLIDisabled, Set<String> vendorsEnabled, Set<String> vendorsDisabled, Set<String> vendorsLI, Set<String> vendorsLIDisabled, Set<String> previousPurposesEnabled, Set<String> previousPurposesDisabled, Set<String> previousPurposesLI, Set<String> previousPurposesLIDisabled, Set<String> previousVendorsEnabled, Set<String> previousVendorsDisabled, Set<String> previousVendorsLI, Set<String> previousVendorsLIDisabled) {
        // Consent-given is not recorded in triggeredEvents, so every call builds a new event and
        // requests it.
        ApiEventParameters parameters = new ConsentGivenApiEventParameters(purposesEnabled, purposesDisabled, purposesLI, purposesLIDisabled, vendorsEnabled, vendorsDisabled, vendorsLI, vendorsLIDisabled, previousPurposesEnabled, previousPurposesDisabled, previousPurposesLI, previousPurposesLIDisabled, previousVendorsEnabled, previousVendorsDisabled, previousVendorsLI, previousVendorsLIDisabled);
        ApiEvent event = ApiEventsFactory.create(ApiEventType.CONSENT_GIVEN, parameters, contextHelper, countryHelper, configurationRepository, consentRepository, userRepository);
        requestToTriggerEvent(event);
    }

    public void triggerPageViewEvent() {
        // Don't resend events already triggered in page
        if (!triggeredEvents.contains(ApiEventType.PAGE_VIEW)) {
            ApiEvent event = ApiEventsFactory.create(ApiEventType.PAGE_VIEW, null, contextHelper, countryHelper, configurationRepository, consentRepository, userRepository);
            requestToTriggerEvent(event);
            triggeredEvents.add(ApiEventType.PAGE_VIEW);
        }
    }

    public void triggerUIActionPurposeChangedEvent() {
        if (!triggeredEvents.contains(ApiEventType.UI_ACTION_PURPOSE_CHANGED)) {
            ApiEvent event = ApiEventsFactory.create(ApiEventType.UI_ACTION_PURPOSE_CHANGED, null, contextHelper, countryHelper, configurationRepository, consentRepository, userRepository);
            requestToTriggerEvent(event);
            triggeredEvents.add(ApiEventType.UI_ACTION_PURPOSE_CHANGED);
        }
    }

    public void triggerUIActionShownPurposesEvent() {
        if (!triggeredEvents.contains(ApiEventType.UI_ACTION_SHOWN_PURPOSES)) {
            ApiEvent event = ApiEventsFactory.create(ApiEventType.UI_ACTION_SHOWN_PURPOSES, null, contextHelper, countryHelper, configurationRepository, consentRepository, userRepository);
            requestToTriggerEvent(event);
            triggeredEvents.add(ApiEventType.UI_ACTION_SHOWN_PURPOSES);
        }
    }

    public void triggerUIActionShownVendorsEvent() {
        if (!triggeredEvents.contains(ApiEventType.UI_ACTION_SHOWN_VENDORS)) {
            ApiEvent event = ApiEventsFactory.create(ApiEventType.UI_ACTION_SHOWN_VENDORS, null, contextHelper, countryHelper, configurationRepository, consentRepository, userRepository);
            requestToTriggerEvent(event);
            triggeredEvents.add(ApiEventType.UI_ACTION_SHOWN_VENDORS);
        }
    }

    public void triggerUIActionVendorChangedEvent() {
        if (!triggeredEvents.contains(ApiEventType.UI_ACTION_VENDOR_CHANGED)) {
            ApiEvent event = ApiEventsFactory.create(ApiEventType.UI_ACTION_VENDOR_CHANGED, null, contextHelper, countryHelper, configurationRepository, consentRepository, userRepository);
            requestToTriggerEvent(event);
            triggeredEvents.add(ApiEventType.UI_ACTION_VENDOR_CHANGED);
        }
    }
}
