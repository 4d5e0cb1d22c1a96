/*
 * Provides one process-wide facade over consent management. initialize checks the API key and
 * hands loadSdk to a background executor. loadSdk builds the configuration, language, vendor,
 * consent, UI and API-event collaborators in dependency order, then sets the ready flag and fires
 * a ReadyEvent under a shared lock. Most public methods call checkReady first and throw
 * DidomiNotReadyException until that flag is set, then delegate to the repositories built during
 * loading. Every consent write ends in setUserStatusFromObjects, which snapshots the stored token,
 * applies the change and emits local and API events only when something changed. The notice and
 * preferences dialog fragments are cached in fields, so show calls reuse them and hide calls clear
 * them.
 */
package io.didomi.sdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import io.didomi.sdk.TCF.TCFFactory;
import io.didomi.sdk.TCF.TCFRepository;
import io.didomi.sdk.apiEvents.ApiEventsRepository;
import io.didomi.sdk.config.ConfigurationRepository;
import io.didomi.sdk.config.ConfigurationRepositoryFactory;
import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.ErrorEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.events.EventsRepository;
import io.didomi.sdk.events.HideNoticeEvent;
import io.didomi.sdk.events.InitializationEventListener;
import io.didomi.sdk.events.ReadyEvent;
import io.didomi.sdk.events.ShowNoticeEvent;
import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.functionalinterfaces.DidomiCallable;
import io.didomi.sdk.functionalinterfaces.DidomiEventListener;
import io.didomi.sdk.receivers.LanguageReceiver;
import io.didomi.sdk.remote.ConnectivityHelper;
import io.didomi.sdk.remote.ConnectivityHelperFactory;
import io.didomi.sdk.remote.HttpRequestHelper;
import io.didomi.sdk.remote.HttpRequestHelperFactory;
import io.didomi.sdk.remote.RemoteFilesHelper;
import io.didomi.sdk.remote.WebViewHelper;
import io.didomi.sdk.ui.UIProvider;
import io.didomi.sdk.ui.UIProviderFactory;
import io.didomi.sdk.ui.UIStateRepository;
import io.didomi.sdk.utils.ApplicationLifecycleHelper;
import io.didomi.sdk.utils.TimeMeasureHelper;
import io.didomi.sdk.utils.VendorHelper;
import io.didomi.sdk.vendors.VendorsInfoProvider;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Lazily created singleton. The constructor builds only the user, events and context helpers;
 * every other collaborator stays null until loadSdk runs on the executor, so callers must wait for
 * readiness (isReady or onReady) before using most getters.
 */
public class Didomi {

    /**
     * View name for showPreferences. Only VIEW_VENDORS changes the result there; any other value,
     * including this one or null, passes false for the vendors flag.
     */
    public static final String VIEW_PURPOSES = "purposes";
    public static final String VIEW_VENDORS = "vendors";
    /**
     * Guards the ready and error flags together with listener registration. This lets onReady and
     * onError decide between running now and registering without missing an event fired in
     * between.
     */
    private final Object lock = new Object();
    /**
     * Double-checked singleton. volatile makes the fully constructed instance visible to threads
     * that skip the synchronized block in getInstance.
     */
    private static volatile Didomi instance = null;
    /**
     * Monitor used only to create and clear the singleton. It is separate from lock, so instance
     * management never waits on initialization state.
     */
    private static volatile Object instanceLock = new Object();

    /**
     * The collaborators from here down to mHttpRequestHelper are assigned in loadSdk on the
     * executor thread. They are null until then, which is why the public accessors go through
     * checkReady.
     */
    private ConfigurationRepository mConfigurationRepository;
    private ConsentRepository mConsentRepository;
    private ApiEventsRepository mApiEventsRepository;
    private EventsRepository mEventsRepository;
    private ContextHelper mContextHelper;
    private LanguagesHelper mLanguagesHelper;
    private VendorRepository mVendorRepository;
    private CountryHelper mCountryHelper;
    private WebViewHelper mWebViewHelper;
    private UIStateRepository mUIStateRepository;
    private ConnectivityHelper mConnectivityHelper;
    private HttpRequestHelper mHttpRequestHelper;

    /**
     * Created once by getLanguageReceiver and reused on later loads.
     */
    private BroadcastReceiver mLanguageReceiver = null;
    /**
     * Cached notice dialog. forceShowNotice creates one only while this is null; hideNotice and
     * clearNoticeFragment reset it so the next show builds a fresh fragment.
     */
    private AppCompatDialogFragment mNoticeFragment;
    /**
     * Cached preferences dialog. getOrCreatePreferencesFragment reuses it until hidePreferences,
     * clearPreferencesFragment or setPreferencesFragment replaces it.
     */
    private AppCompatDialogFragment mPreferencesFragment;
    private UIProvider mUIProvider;
    private TCFRepository mTCFRepository;
    private UserRepository mUserRepository;
    /**
     * Resolved from the configured logo URL near the end of loadSdk. It stays 0, the int default,
     * if loading fails before that step.
     */
    private int mLogoResourceId;

    /**
     * The provider and factories are created eagerly so tests can swap them before initialize;
     * loadSdk builds the HTTP, connectivity and configuration collaborators through these
     * factories.
     */
    private VendorsInfoProvider mVendorsInfoProvider = VendorsInfoProvider.Companion.getInstance();
    private HttpRequestHelperFactory mHttpRequestHelperFactory = new HttpRequestHelperFactory();
    private ConnectivityHelperFactory mConnectivityHelperFactory = new ConnectivityHelperFactory();
    private ConfigurationRepositoryFactory mConfigurationRepositoryFactory = new ConfigurationRepositoryFactory();

    /**
     * Written inside lock by loadSdk but read without it by isReady and checkReady; volatile makes
     * the write visible to those unsynchronized readers.
     */
    private volatile boolean mReady = false;
    /**
     * Set only when loadSdk fails before reaching ready. onError reads it to run late callbacks
     * immediately instead of registering them.
     */
    private boolean mError = false;
    /**
     * Set synchronously by initialize before the background load starts, so a second initialize
     * call returns early even while loading is still running. It returns to false only when the
     * API key is rejected.
     */
    private boolean mInitialized = false;

    /**
     * Private so getInstance is the only way in. These three are built here because setUser,
     * setUserAgent and addEventListener work before initialization.
     */
    private Didomi() {
        mUserRepository = new UserRepository();
        mEventsRepository = new EventsRepository();
        mContextHelper = new ContextHelper();
    }

    /**
     * Requires readiness. The UI provider builds the fragment only on the first call; while a
     * fragment is cached, later calls return it whatever vendors flag they pass.
     */
    private AppCompatDialogFragment getOrCreatePreferencesFragment(AppCompatActivity activity, boolean vendors) throws DidomiNotReadyException {
        checkReady();
        if (mPreferencesFragment == null) {
            mPreferencesFragment = mUIProvider.createPreferencesFragment(activity, vendors);
        }
        return mPreferencesFragment;
    }

    @VisibleForTesting
    public static void clearInstance() {
        // Drops the singleton under the same monitor getInstance uses, so the next getInstance
        // builds a fresh object with no state.
        synchronized (instanceLock) {
            instance = null;
        }
    }

    /**
     * Works before readiness because the events repository is created in the constructor.
     */
    public void addEventListener(EventListener listener) {
        mEventsRepository.addEventListener(listener);
    }

    /**
     * Add one listener that runs when the initialization fails, or run the callback now if it already failed.
     *
     * @param callback A callback that will run when initialization failed.
     * @throws Exception Error event triggers this callback so we need to re-throw any error.
     */
    public void onError(final DidomiCallable callback) throws Exception {
        // The run-now decision is made under lock, but the callback itself runs after the lock is
        // released, so a slow or re-entrant callback never holds up loadSdk.
        boolean shouldExecuteNow;

        // Initialization might be running, so we check in a safe way
        synchronized (lock) {
            // Checking mError and registering inside the same lock that loadSdk holds when it sets
            // mError and fires ErrorEvent means the callback is neither missed nor run twice.
            if (mError) {
                shouldExecuteNow = true;
            } else {
                // The listener catches and prints callback exceptions because it runs inside event
                // dispatch; only the immediate path below lets them reach the caller.
                mEventsRepository.addEventListener(new InitializationEventListener() {
                    @Override
                    public void error(ErrorEvent event) {
                        try {
                            callback.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                shouldExecuteNow = false;
            }
        }

        // Runs on the caller's thread. The registered path instead runs when the ErrorEvent is
        // triggered during loading.
        if (shouldExecuteNow) {
            callback.call();
        }
    }

    /**
     * Add one listener that runs whether the initialization is finished or it is already complete.
     *
     * @param callback A callback that will run when initialization is finished.
     * @throws Exception Listener triggers a callback so we need to re-throw any error.
     */
    public void onReady(final DidomiCallable callback) throws Exception {
        // Same check-then-register pattern as onError, but keyed on the ready flag and the
        // ReadyEvent.
        boolean shouldExecuteNow;

        // Initialization might be running, so we check in a safe way
        synchronized (lock) {
            // loadSdk sets mReady and fires ReadyEvent inside this same lock. A caller either sees
            // ready here or registers before the event fires, so the callback runs exactly one
            // way.
            if (mReady) {
                shouldExecuteNow = true;
            } else {
                mEventsRepository.addEventListener(new InitializationEventListener() {
                    @Override
                    public void ready(ReadyEvent event) {
                        try {
                            callback.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                shouldExecuteNow = false;
            }
        }

        // Exceptions from the callback propagate to the caller on this path, unlike the listener
        // path, which prints them.
        if (shouldExecuteNow) {
            callback.call();
        }
    }

    public void removeEventListener(DidomiEventListener listener) {
        mEventsRepository.removeEventListener(listener);
    }

    /**
     * Clears the stored consent token, the vendors-info cache and the hidden-notice flag. After
     * this, the next resume through setupUI shows the notice again if consent should be collected.
     */
    public void reset() throws DidomiNotReadyException {
        checkReady();
        mConsentRepository.resetConsentToken();
        mVendorsInfoProvider.reset();
        mUIStateRepository.setNoticeWasHidden(false);
    }

    // reset the vendor repository with new data from selected language
    public void resetVendorRepository(){
        // Rebuilds the repository from the current configuration and languages helper, so vendor
        // and purpose data follow the selected language. updateSelectedLanguage calls this after
        // changing the language.
        mVendorRepository = new VendorRepository(mConfigurationRepository, mLanguagesHelper);
    }

    /**
     * Test hook replacing the repository built by loadSdk; a later loadSdk overwrites it again.
     */
    @VisibleForTesting
    public void setConsentRepository(ConsentRepository consentRepository) {
        mConsentRepository = consentRepository;
    }

    /**
     * Test hook; loadSdk and resetVendorRepository both replace whatever is set here.
     */
    @VisibleForTesting
    public void setVendorRepository(VendorRepository vendorRepository) {
        mVendorRepository = vendorRepository;
    }

    /**
     * Test hook. loadSdk clears the cache through VendorsInfoProvider.Companion.getInstance(), not
     * through this field.
     */
    @VisibleForTesting
    public void setVendorsInfoProvider(VendorsInfoProvider vendorsInfoProvider) {
        mVendorsInfoProvider = vendorsInfoProvider;
    }

    /**
     * Sets the level on the static logger, so it takes effect before and after initialization.
     */
    public void setLogLevel(int level) {
        Log.setLevel(level);
    }

    /**
     * Replaces the fragment that getOrCreatePreferencesFragment returns; passing null forces a new
     * one on the next show.
     */
    public void setPreferencesFragment(AppCompatDialogFragment fragment) {
        mPreferencesFragment = fragment;
    }

    /**
     * Works before readiness. The user repository exists from construction and is later handed to
     * the API events repository during loading.
     */
    public void setUser(String id) {
        mUserRepository.setOrganizationUserId(id);
    }

    /**
     * Stores the id first, then the four authentication values exactly as given.
     */
    public void setUser(String id, String algorithm, String algorithmSecret, String hash, String hashParameters) {
        mUserRepository.setOrganizationUserId(id);
        mUserRepository.setAuthentication(algorithm, algorithmSecret, hash, hashParameters);
    }

    /**
     * Works before initialization because the context helper exists from construction. The HTTP
     * helper is created from that same helper in loadSdk.
     */
    public void setUserAgent(String name, String version) {
        mContextHelper.setUserAgent(name, version);
    }

    /**
     * Enables every required purpose and vendor for both consent and legitimate interest. Returns
     * whether the stored status changed.
     */
    public boolean setUserAgreeToAll() throws DidomiNotReadyException {
        return setUserStatus(true, true, true, true);
    }

    /**
     * Deprecated alias that forwards all eight id sets unchanged to the id-based setUserStatus.
     */
    @Deprecated
    public boolean setUserConsentStatus(
            Set<String> enabledPurposeIds,
            Set<String> disabledPurposeIds,
            Set<String> enabledLegIntPurposeIds,
            Set<String> disabledLegIntPurposeIds,
            Set<String> enabledVendorIds,
            Set<String> disabledVendorIds,
            Set<String> enabledLegIntVendorIds,
            Set<String> disabledLegIntVendorIds) throws DidomiNotReadyException {
        return setUserStatus(enabledPurposeIds, disabledPurposeIds, enabledLegIntPurposeIds, disabledLegIntPurposeIds, enabledVendorIds, disabledVendorIds, enabledLegIntVendorIds, disabledLegIntVendorIds);
    }

    /**
     * Deprecated alias that forwards all eight object sets unchanged to setUserStatusFromObjects.
     */
    @Deprecated
    public boolean setUserConsentStatusFromObjects(
            Set<Purpose> enabledPurposes,
            Set<Purpose> disabledPurposes,
            Set<Purpose> enabledLegIntPurposes,
            Set<Purpose> disabledLegIntPurposes,
            Set<Vendor> enabledVendors,
            Set<Vendor> disabledVendors,
            Set<Vendor> enabledLegIntVendors,
            Set<Vendor> disabledLegIntVendors) throws DidomiNotReadyException {
        return setUserStatusFromObjects(enabledPurposes, disabledPurposes, enabledLegIntPurposes, disabledLegIntPurposes, enabledVendors, disabledVendors, enabledLegIntVendors, disabledLegIntVendors);
    }

    /**
     * Disables consent purposes, legitimate-interest purposes and consent vendors. It keeps
     * legitimate-interest vendors enabled because the last flag passed is true.
     */
    public boolean setUserDisagreeToAll() throws DidomiNotReadyException {
        return setUserStatus(false, false, false, true);
    }

    /**
     * Turns four all-or-nothing flags into the eight enabled and disabled sets. Each required
     * group goes wholly to one side, with an empty set on the other.
     */
    public boolean setUserStatus(boolean agreeToAllPurposes,
                                 boolean enableAllLegitimateInterestPurposes,
                                 boolean agreeToAllVendors,
                                 boolean enableAllLegitimateInterestVendors) throws DidomiNotReadyException {

        checkReady();

        // Under v2, purposes and vendors split into consent and legitimate-interest groups. Under
        // v1, all required purposes and vendors count as consent and both legitimate-interest
        // groups are empty, so the two leg-int flags change nothing.
        Set<Purpose> allPurposes = mConfigurationRepository.shouldUseV2() ? mVendorRepository.getRequiredPurposesConsent() : mVendorRepository.getRequiredPurposes();
        Set<Purpose> allLegitimatePurposes = mConfigurationRepository.shouldUseV2() ? mVendorRepository.getRequiredPurposesLegInt() : new HashSet<>();
        Set<Vendor> vendorsUsingConsent = mConfigurationRepository.shouldUseV2() ? mVendorRepository.getRequiredVendorsConsent() : mVendorRepository.getAllRequiredVendors();
        Set<Vendor> vendorsUsingLegitimateInterests = mConfigurationRepository.shouldUseV2() ? mVendorRepository.getRequiredVendorsLegInt() : new HashSet<>();

        Set<Purpose> enabledPurposes;
        Set<Purpose> disabledPurposes;
        Set<Purpose> enabledLegitimatePurposes;
        Set<Purpose> disabledLegitimatePurposes;
        Set<Vendor> enabledVendors;
        Set<Vendor> disabledVendors;
        Set<Vendor> enabledLegitimatePurposeVendors;
        Set<Vendor> disabledLegitimatePurposeVendors;

        // Example: with agreeToAllPurposes false and three required purposes, enabledPurposes is
        // empty and disabledPurposes holds those three.
        if (agreeToAllPurposes) {
            enabledPurposes = allPurposes;
            disabledPurposes = new HashSet<>();
        } else {
            enabledPurposes = new HashSet<>();
            disabledPurposes = allPurposes;
        }

        if (enableAllLegitimateInterestPurposes) {
            enabledLegitimatePurposes = allLegitimatePurposes;
            disabledLegitimatePurposes = new HashSet<>();
        } else {
            enabledLegitimatePurposes = new HashSet<>();
            disabledLegitimatePurposes = allLegitimatePurposes;
        }

        if (agreeToAllVendors) {
            enabledVendors = vendorsUsingConsent;
            disabledVendors = new HashSet<>();
        } else {
            enabledVendors = new HashSet<>();
            disabledVendors = vendorsUsingConsent;
        }

        if (enableAllLegitimateInterestVendors) {
            enabledLegitimatePurposeVendors = vendorsUsingLegitimateInterests;
            disabledLegitimatePurposeVendors = new HashSet<>();
        } else {
            enabledLegitimatePurposeVendors = new HashSet<>();
            disabledLegitimatePurposeVendors = vendorsUsingLegitimateInterests;
        }
        return setUserStatusFromObjects(enabledPurposes, disabledPurposes, enabledLegitimatePurposes, disabledLegitimatePurposes, enabledVendors, disabledVendors, enabledLegitimatePurposeVendors, disabledLegitimatePurposeVendors);
    }

    /**
     * String-id entry point. It logs an error for any essential purpose id passed in, then
     * converts every id set to objects through the vendor repository lookups and delegates.
     */
    public boolean setUserStatus(
            Set<String> enabledPurposeIds,
            Set<String> disabledPurposeIds,
            Set<String> enabledLegIntPurposeIds,
            Set<String> disabledLegIntPurposeIds,
            Set<String> enabledVendorIds,
            Set<String> disabledVendorIds,
            Set<String> enabledLegIntVendorIds,
            Set<String> disabledLegIntVendorIds) throws DidomiNotReadyException {
        checkReady();

        // Only logs; the essential ids are still forwarded in the sets below.
        warnAboutEssentialPurposes(enabledPurposeIds, disabledPurposeIds);

        // Cast to the right objects and delegate
        return setUserStatusFromObjects(
                mVendorRepository.getPurposesByID(enabledPurposeIds),
                mVendorRepository.getPurposesByID(disabledPurposeIds),
                mVendorRepository.getPurposesByID(enabledLegIntPurposeIds),
                mVendorRepository.getPurposesByID(disabledLegIntPurposeIds),
                mVendorRepository.getVendorsByID(enabledVendorIds),
                mVendorRepository.getVendorsByID(disabledVendorIds),
                mVendorRepository.getVendorsByID(enabledLegIntVendorIds),
                mVendorRepository.getVendorsByID(disabledLegIntVendorIds)
        );
    }

    /**
     * Every consent write ends here. Returns true only when the consent repository reports a
     * change; input that changes nothing triggers no events.
     */
    public boolean setUserStatusFromObjects(
            Set<Purpose> enabledPurposes,
            Set<Purpose> disabledPurposes,
            Set<Purpose> enabledLegIntPurposes,
            Set<Purpose> disabledLegIntPurposes,
            Set<Vendor> enabledVendors,
            Set<Vendor> disabledVendors,
            Set<Vendor> enabledLegIntVendors,
            Set<Vendor> disabledLegIntVendors) throws DidomiNotReadyException {
        checkReady();

        // Snapshots the previous status before writing so the API event can carry both old and new
        // values. These reads must stay ahead of setUserConsentStatus.
        Set<String> initialEnabledPurposeIds = mConsentRepository.getConsentToken().getEnabledPurposeIds();
        Set<String> initialDisabledPurposeIds = mConsentRepository.getConsentToken().getDisabledPurposeIds();
        Set<String> initialEnabledLegIntPurposeIds = mConsentRepository.getConsentToken().getEnabledLegitimatePurposeIds();
        Set<String> initialDisabledLegIntPurposeIds = mConsentRepository.getConsentToken().getDisabledLegitimatePurposeIds();
        Set<String> initialEnabledVendorIds = mConsentRepository.getConsentToken().getEnabledVendorIds();
        Set<String> initialDisabledVendorIds = mConsentRepository.getConsentToken().getDisabledVendorIds();
        Set<String> initialEnabledLegitimatePurposeVendorIds = mConsentRepository.getConsentToken().getEnabledLegIntVendorIds();
        Set<String> initialDisabledLegitimatePurposeVendorIds = mConsentRepository.getConsentToken().getDisabledLegIntVendorIds();

        // Applies all eight sets in one call. The returned flag gates both events below.
        boolean consentStatusChanged = mConsentRepository.setUserConsentStatus(enabledPurposes, disabledPurposes, enabledLegIntPurposes, disabledLegIntPurposes, enabledVendors, disabledVendors, enabledLegIntVendors, disabledLegIntVendors);

        if (consentStatusChanged) {
            // Local listeners hear about the change before the API consent-given event is sent.
            mEventsRepository.triggerEvent(new ConsentChangedEvent());

            // To send events, remove essential purposes.
            Set<Purpose> enabledPurposesThatAreRegular = mConsentRepository.removeEssentialPurposes(enabledPurposes);
            Set<Purpose> disabledPurposesThatAreRegular = mConsentRepository.removeEssentialPurposes(disabledPurposes);
            Set<Purpose> enabledLegIntPurposesThatAreRegular = mConsentRepository.removeEssentialPurposes(enabledLegIntPurposes);
            Set<Purpose> disabledLegIntPurposesThatAreRegular = mConsentRepository.removeEssentialPurposes(disabledLegIntPurposes);

            // Vendors are sent as given, while purposes have essential ones removed. The last
            // eight arguments are the snapshot taken before the change.
            mApiEventsRepository.triggerConsentGivenEvent(
                    Purpose.getIds(enabledPurposesThatAreRegular),
                    Purpose.getIds(disabledPurposesThatAreRegular),
                    Purpose.getIds(enabledLegIntPurposesThatAreRegular),
                    Purpose.getIds(disabledLegIntPurposesThatAreRegular),
                    VendorDefaults.toVendorIds(enabledVendors),
                    VendorDefaults.toVendorIds(disabledVendors),
                    VendorDefaults.toVendorIds(enabledLegIntVendors),
                    VendorDefaults.toVendorIds(disabledLegIntVendors),
                    initialEnabledPurposeIds,
                    initialDisabledPurposeIds,
                    initialEnabledLegIntPurposeIds,
                    initialDisabledLegIntPurposeIds,
                    initialEnabledVendorIds,
                    initialDisabledVendorIds,
                    initialEnabledLegitimatePurposeVendorIds,
                    initialDisabledLegitimatePurposeVendorIds
            );
        }

        return consentStatusChanged;
    }

    /**
     * Registers a lifecycle observer on the activity. On each resume, once the SDK is ready, it
     * shows the notice if consent should be collected; nothing is shown during this call itself.
     */
    public void setupUI(final AppCompatActivity activity) {
        if (activity == null) {
            Log.w("Activity passed to setupUI is null");
            return;
        }

        // Only logs an error; the registration below still goes ahead from the current thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.e("IMPORTANT: you are calling the setupUI method from a thread other than the main thread. This method must be called from the main thread to prevent unexpected issues.");
        }

        // Captured for use inside the anonymous observer and the nested callback.
        final Didomi self = this;

        activity.getLifecycle().addObserver(new LifecycleObserver() {
            // Fires on every resume, so coming back to the activity checks again whether the
            // notice is needed.
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            public void onResume() {
                try {
                    // onReady defers the check until loading finishes, or runs it at once if the
                    // SDK is already ready.
                    self.onReady(new DidomiCallable() {
                        @Override
                        public void call() throws Exception {
                            // The hidden flag suppresses exactly one resume. It is cleared instead
                            // of showing, so the resume after that shows the notice again.
                            if (!mUIStateRepository.getNoticeWasHidden()) {
                                self.showNotice(activity);
                            } else {
                                mUIStateRepository.setNoticeWasHidden(false);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Exceptions from onReady or its callback, including DidomiNotReadyException
                    // from showNotice, are printed rather than thrown out of the lifecycle
                    // callback.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Readiness is checked before the null checks, so a null activity still throws when the SDK is
     * not ready. Opens the purposes view by passing false for vendors.
     */
    public AppCompatDialogFragment showPreferences(AppCompatActivity activity) throws DidomiNotReadyException {
        checkReady();
        if (activity == null) {
            Log.w("Activity passed to showPreferences is null");
            return null;
        } else if (activity.getSupportFragmentManager() == null) {
            Log.w("Fragment manager from activity passed to showPreferences is null");
            return null;
        }
        return getOrCreatePreferencesFragment(activity, false);
    }

    /**
     * Here readiness is checked only inside getOrCreatePreferencesFragment, after the null checks,
     * so a null activity returns null even before the SDK is ready.
     */
    public AppCompatDialogFragment showPreferences(AppCompatActivity activity, String view) throws DidomiNotReadyException {
        if (activity == null) {
            Log.w("Activity passed to showPreferences is null");
            return null;
        } else if (activity.getSupportFragmentManager() == null) {
            Log.w("Fragment manager from activity passed to showPreferences is null");
            return null;
        }
        // contentEquals compares characters exactly. For example, "vendors" opens the vendors
        // view, while "Vendors", "purposes" or null pass false.
        return getOrCreatePreferencesFragment(activity, view != null ? view.contentEquals(VIEW_VENDORS) : false);
    }

    /**
     * Updates the language first, then rebuilds the vendor repository so its data use the new
     * language. An exception from the update skips the rebuild.
     */
    public void updateSelectedLanguage(String language) throws Exception {
        mLanguagesHelper.updateSelectedLanguage(language);
        resetVendorRepository();
    }

    /**
     * Double-checked locking. The unsynchronized read avoids locking once the instance exists, and
     * the second read inside the lock stops two threads from both constructing one.
     */
    public static Didomi getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new Didomi();
                }
            }
        }
        return instance;
    }

    /**
     * Uses the application context both to create and to register the receiver, so it is not tied
     * to an activity. The helper must exist before the remote files, country and API events
     * helpers that take it.
     */
    private void registerConnectivityReceiver(final Application application) {
        // Register a network receiver
        mConnectivityHelper = mConnectivityHelperFactory.createConnectivityHelper(application.getApplicationContext());
        application.getApplicationContext().registerReceiver(mConnectivityHelper, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Builds the provider from the loaded app configuration only when none exists, so a provider
     * from an earlier load is kept.
     */
    private void createUiProvider(Context context) {
        if (mUIProvider == null) {
            mUIProvider = (new UIProviderFactory(context, mConfigurationRepository.getAppConfiguration())).createUIProvider();
        }
    }

    /**
     * Runs on the executor thread started by initialize. Each step depends on earlier ones:
     * configuration needs the context and HTTP helpers, languages and TCF need configuration,
     * vendors need languages, and consent needs vendors and TCF. An exception before ready fires
     * ErrorEvent; one after ready is only logged.
     */
    private void loadSdk(final Application application,
                         final String apiKey,
                         @Nullable final String noticeId,
                         @Nullable final String providerId,
                         @Nullable final String overrideUserCountry,
                         final Boolean shouldUseQueryParameters,
                         final String remoteConfigUrl,
                         final String language) {
        try {

            // Remove caches
            VendorsInfoProvider.Companion.getInstance().reset();

            // These default shared preferences are shared by the context helper, the TCF
            // repository and the consent repository below.
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
            // Creates the language receiver for the application context, or reuses the one kept in
            // the field.
            mLanguageReceiver = getLanguageReceiver(application.getApplicationContext());

            // WebView helper
            mWebViewHelper = new WebViewHelper();
            // Register a receiver
            registerConnectivityReceiver(application);
            // Context Helper setup
            mContextHelper.initialize(application.getApplicationContext(), preferences);
            // Http request helper
            mHttpRequestHelper = mHttpRequestHelperFactory.createHttpRequestHelper(mContextHelper);

            // Remote file helper
            final RemoteFilesHelper remoteFilesHelper = new RemoteFilesHelper(
                    PreferenceManager.getDefaultSharedPreferences(application), application.getAssets(),
                    application.getFilesDir().getAbsolutePath(), mConnectivityHelper, mHttpRequestHelper);
            // Configuration repository. Load the SDK configuration.
            mConfigurationRepository = mConfigurationRepositoryFactory.create(
                    remoteFilesHelper, mContextHelper, apiKey, noticeId, providerId,
                    overrideUserCountry, shouldUseQueryParameters, remoteConfigUrl);
            // Loads the configuration on this thread. Everything below reads getAppConfiguration,
            // so a failure here jumps to the catch and fires ErrorEvent.
            mConfigurationRepository.load(application);

            TimeMeasureHelper.printStep("SDK configuration loaded");

            mLanguagesHelper = new LanguagesHelper(
                    application.getResources(), mContextHelper, mConfigurationRepository
            );

            // The TCF implementation is chosen from the loaded configuration. Its CMP-present flag
            // is written to preferences before the consent repository is built.
            mTCFRepository = TCFFactory.make(mConfigurationRepository.getAppConfiguration());
            mTCFRepository.setCMPPresent(preferences);

            // Location helper
            mCountryHelper = new CountryHelper(mConfigurationRepository, application.getApplicationContext(), mConnectivityHelper, mHttpRequestHelper);

            // Vendor repository
            mVendorRepository = new VendorRepository(mConfigurationRepository, mLanguagesHelper);

            // Initialize consent repository.
            mConsentRepository = new ConsentRepository(
                    preferences, mVendorRepository, mConfigurationRepository, mContextHelper, mTCFRepository, mLanguagesHelper
            );
            TimeMeasureHelper.printStep("Consent parameters initialized");

            // UI Provider.
            createUiProvider(application);

            // UI State repository.
            mUIStateRepository = new UIStateRepository();

            // Api Events repository
            initApiEventsRepository(mConfigurationRepository, mContextHelper, mCountryHelper,
                    mConsentRepository);

            // Trigger ready events
            synchronized (lock) {
                mReady = true;
                // isConsentRequired calls checkReady, so this must come after mReady is set to
                // true.
                mTCFRepository.setSubjectToGDPR(preferences, isConsentRequired());
                mEventsRepository.triggerEvent(new ReadyEvent());
            }

            TimeMeasureHelper.printStep("SDK is ready !");

            // Send the page view event once the app is in the foreground
            sendPageViewWhenInForeground(application);

            // Resolve the logo resource
            String logoUrl = mConfigurationRepository.getAppConfiguration().getApp().getLogoUrl();
            // Failures from this point on happen after ready, so the catch only logs them and
            // fires no ErrorEvent.
            mLogoResourceId = mContextHelper.getImageResourceId(application.getApplicationContext(), logoUrl);

            // check if a language is provided
            // check if its a valid language code (by length)
            // check if selected language is available and enabled
            if (language != null && !language.equals("") && language.length() == 2) {
                // A two-letter code that is disabled or unavailable only logs an error, and the
                // current language stays.
                if (mLanguagesHelper.checkIfLanguageIsEnabledAndAvailable(language)) {
                    mLanguagesHelper.updateSelectedLanguage(language);
                } else {
                    Log.e("Language " + language + " is not enabled or available");
                }
            }

        } catch (Exception e) {
            Log.e("Unable to initialize the SDK", e);
            TimeMeasureHelper.printStep("SDK encountered an error");
            // Errors after ready (logo, language or page-view setup) leave mError unset, so
            // onError callbacks never run once onReady ones may have.
            if (!mReady) {
                synchronized (lock) {
                    // The flag and the event are set together under lock, matching the
                    // check-then-register in onError.
                    mError = true;
                    // The message can be null if the exception carries none.
                    mEventsRepository.triggerEvent(new ErrorEvent(e.getMessage()));
                }
            }
        }
    }

    /**
     * Reads the connectivity and HTTP helper fields set earlier in loadSdk, so it must run after
     * registerConnectivityReceiver and the creation of the HTTP helper.
     */
    private void initApiEventsRepository(ConfigurationRepository configurationRepository,
                                         ContextHelper contextHelper,
                                         CountryHelper countryHelper,
                                         ConsentRepository consentRepository) {
        mApiEventsRepository = new ApiEventsRepository(
                contextHelper, countryHelper, mConnectivityHelper, mHttpRequestHelper, configurationRepository, consentRepository, mUserRepository
        );
        // Registered so the API events repository receives connectivity changes from the helper.
        mConnectivityHelper.addListener(mApiEventsRepository);
    }

    /**
     * Only logs. It returns nothing, changes neither input, and treats a null set as empty.
     */
    private void warnAboutEssentialPurposes(Set<String> enabledPurposeIds, Set<String> disabledPurposeIds) {
        // Check that the provided identifiers are not from essential (non-disablable) purposes, warn if that's the case
        Set<String> enabledEssentialPurposeIds = new HashSet<>();
        Set<String> disabledEssentialPurposeIds = new HashSet<>();
        Set<String> essentialPurposesGiven = new HashSet<>();

        if (enabledPurposeIds != null) {
            for (String enabledPurposeId : enabledPurposeIds) {
                if (mConsentRepository.isEssentialPurpose(enabledPurposeId)) {
                    enabledEssentialPurposeIds.add(enabledPurposeId);
                }
            }
        }
        if (disabledPurposeIds != null) {
            for (String disabledPurposeId : disabledPurposeIds) {
                if (mConsentRepository.isEssentialPurpose(disabledPurposeId)) {
                    disabledEssentialPurposeIds.add(disabledPurposeId);
                }
            }
        }
        // Merging into one HashSet removes duplicates; for example, id "x" in both the enabled and
        // disabled sets yields a single error line.
        essentialPurposesGiven.addAll(enabledEssentialPurposeIds);
        essentialPurposesGiven.addAll(disabledEssentialPurposeIds);
        if (!essentialPurposesGiven.isEmpty()) {
            // Warn about the issue
            for (String essentialPurposeId : essentialPurposesGiven) {
                Log.e("Cannot set consent status for essential purpose " + essentialPurposeId);
            }
        }
    }

    /**
     * Creates one receiver lazily and keeps it in the field, so repeated calls and reloads reuse
     * it.
     */
    private BroadcastReceiver getLanguageReceiver(Context context) {
        if (mLanguageReceiver == null) {
            mLanguageReceiver = new LanguageReceiver(context);
        }
        return mLanguageReceiver;
    }

    /**
     * Gate for most public methods. Readiness is set only by a successful loadSdk, so calls made
     * before initialize finishes loading throw.
     */
    private void checkReady() throws DidomiNotReadyException {
        if (!isReady()) {
            // Throw an exception and let the app handle it
            throw new DidomiNotReadyException();
        }
    }

    /**
     * Waits for the app to reach the foreground before sending the page view.
     */
    private void sendPageViewWhenInForeground(final Application application) {
        ApplicationLifecycleHelper.executeWhenInForeground(application, () -> sendPageViewEvent());
    }

    private void sendPageViewEvent() {
        mApiEventsRepository.triggerPageViewEvent();
    }

    //region Internal

    VendorRepository getVendorRepository() {
        return mVendorRepository;
    }

    /**
     * Shows the notice unconditionally; showNotice first checks shouldConsentBeCollected.
     * ShowNoticeEvent fires before any fragment exists, and the consent-asked API event is sent
     * even when configuration disables the notice.
     */
    public void forceShowNotice(AppCompatActivity activity) throws DidomiNotReadyException {
        checkReady();
        if (activity == null) {
            Log.w("Activity passed to forceShowNotice is null");
            return;
        } else if (activity.getSupportFragmentManager() == null) {
            Log.w("Fragment manager from activity passed to showNotice is null");
            return;
        }

        mEventsRepository.triggerEvent(new ShowNoticeEvent());

        AppCompatDialogFragment fragment = null;
        // Creates a fragment only when the notice is enabled and none is cached. Otherwise the
        // local stays null and any cached fragment is kept.
        if (mConfigurationRepository.getAppConfiguration().getNotice().isEnabled() && mNoticeFragment == null) {
            fragment = mUIProvider.createNoticeFragment(activity);
            mNoticeFragment = fragment;
        }

        // Configuration can open the preferences view as well, through the same cached-fragment
        // path in showPreferences.
        if (mConfigurationRepository.getAppConfiguration().getPreferences().getShowWhenConsentIsMissing()) {
            showPreferences(activity);
        }

        // Publish the event with the status the user has so far and the stored consent string
        ConsentToken token = mConsentRepository.getConsentToken();
        // The event carries only the consent purpose and vendor sets, not the legitimate-interest
        // ones.
        mApiEventsRepository.triggerConsentAskedEvent(
                token.getEnabledPurposeIds(),
                token.getDisabledPurposeIds(),
                token.getEnabledVendorIds(),
                token.getDisabledVendorIds(),
                mConsentRepository.getConsentString());
    }

    /**
     * Compares by identity so a fragment being torn down cannot clear a newer cached one.
     */
    void clearNoticeFragment(AppCompatDialogFragment fragment) {
        if (mNoticeFragment == fragment) {
            mNoticeFragment = null;
        }
    }

    /**
     * Same identity check as clearNoticeFragment, for the preferences fragment.
     */
    void clearPreferencesFragment(AppCompatDialogFragment fragment) {
        if (mPreferencesFragment == fragment) {
            mPreferencesFragment = null;
        }
    }

    //endregion

    //region Public

    public ApiEventsRepository getApiEventsRepository() throws DidomiNotReadyException {
        // This accessor and those below check readiness first, so they return the collaborators
        // built by loadSdk and never their pre-load nulls.
        checkReady();
        return mApiEventsRepository;
    }

    public ConfigurationRepository getConfigurationRepository() throws DidomiNotReadyException {
        checkReady();
        return mConfigurationRepository;
    }

    public ConsentRepository getConsentRepository() throws DidomiNotReadyException {
        checkReady();
        return mConsentRepository;
    }

    public ContextHelper getContextHelper() throws DidomiNotReadyException {
        checkReady();
        return mContextHelper;
    }

    public CountryHelper getCountryHelper() throws DidomiNotReadyException {
        checkReady();
        return mCountryHelper;
    }

    public Set<String> getDisabledPurposeIds() throws DidomiNotReadyException {
        checkReady();
        return mConsentRepository.getConsentToken().getDisabledPurposeIds();
    }

    public Set<Purpose> getDisabledPurposes() throws DidomiNotReadyException {
        checkReady();
        // Copies the token map's values into a new HashSet, so callers get a set of purposes
        // rather than the map itself.
        return new HashSet<>(mConsentRepository.getConsentToken().getDisabledPurposes().values());
    }

    public Set<String> getDisabledVendorIds() throws DidomiNotReadyException {
        checkReady();
        return mConsentRepository.getConsentToken().getDisabledVendorIds();
    }

    public Set<Vendor> getDisabledVendors() throws DidomiNotReadyException {
        checkReady();
        // Same copy into a new HashSet as for disabled purposes, here for vendors.
        return new HashSet<>(mConsentRepository.getConsentToken().getDisabledVendors().values());
    }

    public Set<String> getEnabledPurposeIds() throws DidomiNotReadyException {
        checkReady();
        // The enabled ids come from the consent repository, not straight from the token as the
        // disabled ids do.
        return mConsentRepository.getEnabledPurposeIds();
    }

    public Set<Purpose> getEnabledPurposes() throws DidomiNotReadyException {
        checkReady();
        // Wraps the repository's enabled purposes in a new HashSet before returning.
        return new HashSet<>(mConsentRepository.getEnabledPurposes());
    }

    public Set<String> getEnabledVendorIds() throws DidomiNotReadyException {
        checkReady();
        return mConsentRepository.getConsentToken().getEnabledVendorIds();
    }

    public Set<Vendor> getEnabledVendors() throws DidomiNotReadyException {
        checkReady();
        return new HashSet<>(mConsentRepository.getConsentToken().getEnabledVendors().values());
    }

    public EventsRepository getEventsRepository() throws DidomiNotReadyException {
        checkReady();
        return mEventsRepository;
    }

    public String getJavaScriptForWebView() throws DidomiNotReadyException {
        // Same as calling the overload with a null locale.
        return getJavaScriptForWebView(null);
    }

    public String getJavaScriptForWebView(String locale) throws DidomiNotReadyException {
        checkReady();
        // Builds the script from the current consent token and the repository's additional consent
        // value.
        return mWebViewHelper.getJavaScriptForWebView(mConsentRepository.getConsentToken(), mConsentRepository.getGoogleAdditionalConsent(), null);
    }

    public LanguagesHelper getLanguagesHelper() throws DidomiNotReadyException {
        checkReady();
        return mLanguagesHelper;
    }

    /**
     * No readiness check; returns 0 until loadSdk resolves the logo.
     */
    public int getLogoResourceId() {
        return mLogoResourceId;
    }

    /**
     * No readiness check; null when no notice fragment is cached.
     */
    public AppCompatDialogFragment getNoticeFragment() {
        return mNoticeFragment;
    }

    public Purpose getPurpose(String purposeId) throws DidomiNotReadyException {
        checkReady();
        return mVendorRepository.getPurpose(purposeId);
    }

    public String getQueryStringForWebView() throws DidomiNotReadyException {
        checkReady();
        // Builds the query string from the current consent token and the additional consent value,
        // like the JavaScript variant.
        return mWebViewHelper.getQueryStringForWebView(mConsentRepository.getConsentToken(), mConsentRepository.getGoogleAdditionalConsent());
    }

    public Set<String> getRequiredPurposeIds() throws DidomiNotReadyException {
        checkReady();
        return mVendorRepository.getRequiredPurposeIds();
    }

    public Set<Purpose> getRequiredPurposes() throws DidomiNotReadyException {
        checkReady();
        return mVendorRepository.getRequiredPurposes();
    }

    public Set<String> getRequiredVendorIds() throws DidomiNotReadyException {
        checkReady();
        // The ids come from the consent-vendor id set, while getRequiredVendors returns all
        // required vendors.
        return mVendorRepository.getRequiredVendorConsentIds();
    }

    public Set<Vendor> getRequiredVendors() throws DidomiNotReadyException {
        checkReady();
        return mVendorRepository.getAllRequiredVendors();
    }

    public Map<String, String> getText(String textName) {
        // No readiness check; depends on the languages helper that loadSdk creates.
        return mLanguagesHelper.getText(textName);
    }

    // get the text in the current language
    public String getTranslatedText(String textName) {
        // No readiness check; reads the current language from the languages helper built in
        // loadSdk.
        return mLanguagesHelper.getTranslatedText(textName);
    }

    public UIStateRepository getUiStateRepository() throws DidomiNotReadyException {
        checkReady();
        return mUIStateRepository;
    }

    @Nullable
    public Boolean getUserConsentStatusForPurpose(String purposeId) throws DidomiNotReadyException {
        checkReady();
        // Outside the consent jurisdiction, every purpose reads as granted.
        if (!isConsentRequired()) {
            // Don't require consent
            return true;
        }
        // Maps the repository's status to a Boolean: ENABLE gives true, DISABLE gives false, and
        // anything else gives null, meaning no choice yet.
        switch (mConsentRepository.getUserConsentStatusForPurpose(purposeId)) {
            case ENABLE:
                return true;
            case DISABLE:
                return false;
            default:
                return null;
        }
    }

    @Nullable
    public Boolean getUserConsentStatusForVendor(String vendorId) throws DidomiNotReadyException {
        checkReady();
        if (!isConsentRequired()) {
            // Don't require consent
            return true;
        }
        // Same mapping as for purposes: ENABLE true, DISABLE false, otherwise null.
        switch (mConsentRepository.getUserConsentStatusForVendor(vendorId)) {
            case ENABLE:
                return true;
            case DISABLE:
                return false;
            default:
                return null;
        }
    }

    /**
     * Check whether the user consent status for the vendor is consented while having consented as well for all of the listed required purposes.
     *
     * @param vendorId is the id of the required vendor
     * @return is the user consented status for the vendor and its required purposes
     * Where possible values for the returned Boolean object are
     * - true if consent is not required, or if the vendor and its required purposes have been consented
     * - false if the status is disabled
     * - null if there is no status
     */
    @Nullable
    public Boolean getUserConsentStatusForVendorAndRequiredPurposes(String vendorId) throws DidomiNotReadyException {
        checkReady();
        if (!isConsentRequired()) {
            // Don't require consent
            return true;
        }
        // Same mapping as the vendor-only query, but the repository's status also covers the
        // vendor's required purposes.
        switch (mConsentRepository.getUserConsentStatusForVendorAndRequiredPurposes(vendorId)) {
            case ENABLE:
                return true;
            case DISABLE:
                return false;
            default:
                return null;
        }
    }

    @Nullable
    public Boolean getUserLegitimateInterestStatusForPurpose(String purposeId) throws DidomiNotReadyException {
        checkReady();
        if (!isConsentRequired()) {
            // Don't require consent
            return true;
        }
        // Same tri-state mapping, read from the legitimate-interest status.
        switch (mConsentRepository.getUserLegitimateInterestStatusForPurpose(purposeId)) {
            case ENABLE:
                return true;
            case DISABLE:
                return false;
            default:
                return null;
        }
    }

    @Nullable
    public Boolean getUserLegitimateInterestStatusForVendor(String vendorId) throws DidomiNotReadyException {
        checkReady();
        if (!isConsentRequired()) {
            // Don't require consent
            return true;
        }
        // Same tri-state mapping for the vendor's legitimate-interest status.
        switch (mConsentRepository.getUserLegitimateInterestStatusForVendor(vendorId)) {
            case ENABLE:
                return true;
            case DISABLE:
                return false;
            default:
                return null;
        }
    }

    /**
     * Check whether the user legitimate interest status for the vendor is set to true while having enabled as well for all of the listed required purposes for legitimate interest.
     *
     * @param vendorId is the id of the required vendor
     * @return is the user legitimate interest status for the vendor and its required purposes
     * Where possible values are
     * - true if consent is not required, or if the status is enabled
     * - false if the status is disabled
     * Without a status, it returns whether the vendor is one of the required vendors
     */
    public boolean getUserLegitimateInterestStatusForVendorAndRequiredPurposes(String vendorId) throws DidomiNotReadyException {
        // Returns a primitive boolean, so the no-status case cannot be null. It falls back to
        // whether the vendor is among the required vendors.
        checkReady();
        if (!isConsentRequired()) {
            // Don't require consent
            return true;
        }
        // Example: a required vendor with no recorded choice yields true, matched by id or IAB id,
        // while an id not among the required vendors yields false.
        switch (mConsentRepository.getUserLegitimateInterestStatusForVendorAndRequiredPurposes(vendorId)) {
            case ENABLE:
                return true;
            case DISABLE:
                return false;
            default:
                // No status: true if the vendor is one of the required vendors
                return VendorHelper.containsVendorWithIdOrIabId(mVendorRepository.getAllRequiredVendors(), vendorId);
        }
    }

    /**
     * No readiness check; the repository exists from construction.
     */
    public UserRepository getUserRepository() {
        return mUserRepository;
    }

    public boolean getUserStatusForVendor(String vendorId) throws DidomiNotReadyException {
        // Both sub-queries return true when consent is not required, so this returns true in that
        // case. Otherwise, both statuses must be explicitly enabled.
        checkReady();
        // If a user has not made a choice, none of the statuses will be true and the consent not considered granted
        Boolean consented = getUserConsentStatusForVendor(vendorId);
        // Example: consent true with legitimate interest null (no choice) gives false below.
        Boolean legitimateInterest = getUserLegitimateInterestStatusForVendor(vendorId);

        // Only return true if the user gave both types of consent
        return consented != null && consented && legitimateInterest != null && legitimateInterest;
    }

    public Vendor getVendor(String vendorId) throws DidomiNotReadyException {
        checkReady();
        return mVendorRepository.getVendor(vendorId);
    }

    public void hideNotice() throws DidomiNotReadyException {
        checkReady();
        // HideNoticeEvent fires even when there is no fragment to dismiss.
        mEventsRepository.triggerEvent(new HideNoticeEvent());

        if (mNoticeFragment == null) {
            Log.w("Cannot hide notice as the fragment is null");
            return;
        } else if (mNoticeFragment.getFragmentManager() == null) {
            Log.w("Cannot hide notice as the activity fragment manager is null");
            return;
        }
        mNoticeFragment.dismiss();
        // Cleared so the next forceShowNotice creates a fresh fragment.
        mNoticeFragment = null;
    }

    public void hidePreferences() throws DidomiNotReadyException {
        // Unlike hideNotice, this fires no event.
        checkReady();
        if (mPreferencesFragment == null) {
            Log.w("Cannot hide preferences as the fragment is null");
            return;
        } else if (mPreferencesFragment.getFragmentManager() == null) {
            Log.w("Cannot hide preferences as the activity fragment manager is null");
            return;
        }
        mPreferencesFragment.dismiss();
        // Cleared so the next showPreferences creates a fresh fragment, which can then take a new
        // vendors flag.
        mPreferencesFragment = null;
    }

    public void initialize(final Application application,
                           final String apiKey,
                           @Nullable final String noticeId,
                           @Nullable final String providerId,
                           @Nullable final String overrideUserCountry) throws Exception {
        // Uses TRUE for shouldUseQueryParameters and null for language and remoteConfigUrl.
        initialize(application, apiKey, noticeId, providerId, overrideUserCountry, Boolean.TRUE, null);
    }

    public void initialize(final Application application,
                           final String apiKey,
                           @Nullable final String noticeId,
                           @Nullable final String providerId,
                           @Nullable final String overrideUserCountry,
                           final Boolean shouldUseQueryParameters) throws Exception {
        // Uses null for language and remoteConfigUrl.
        initialize(application, apiKey, noticeId, providerId, overrideUserCountry, shouldUseQueryParameters, null);
    }

    public void initialize(final Application application,
                           final String apiKey,
                           @Nullable final String noticeId,
                           @Nullable final String providerId,
                           @Nullable final String overrideUserCountry,
                           final Boolean shouldUseQueryParameters,
                           final String language) throws Exception {
        // Uses null for remoteConfigUrl.
        initialize(application, apiKey, noticeId, providerId, overrideUserCountry, shouldUseQueryParameters, language, null);
    }

    /**
     * Returns quickly: it only checks the key and schedules loading. Completion is reported
     * through ReadyEvent or ErrorEvent, or through onReady and onError callbacks.
     */
    public void initialize(final Application application,
                           final String apiKey,
                           @Nullable final String noticeId,
                           @Nullable final String providerId,
                           @Nullable final String overrideUserCountry,
                           final Boolean shouldUseQueryParameters,
                           final String language,
                           final String remoteConfigUrl) throws Exception {

        // A repeat call only logs, so the parameters of the first call stay in effect.
        if (isInitialized()) {
            Log.w("Not initializing the SDK as it has already been initialized. The initialize() function should not be called more than once.");
            return;
        }

        TimeMeasureHelper.startMeasure();
        // Set before scheduling so isInitialized reports true while loading is still in progress.
        mInitialized = true;

        // Check API key validity
        if (apiKey == null || apiKey.length() != 36) {
            // Raise an exception and let the app handle it
            mInitialized = false;
            // Resetting mInitialized just above lets the app retry with a corrected key. Only null
            // and length are checked, so any 36-character string passes.
            throw new Exception("Invalid Didomi API key");
        }

        // Load the SDK on the executor
        DidomiExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // remoteConfigUrl is passed before language here, matching the order of loadSdk's
                // parameters rather than this method's.
                loadSdk(application, apiKey, noticeId, providerId, overrideUserCountry, shouldUseQueryParameters, remoteConfigUrl, language);
            }
        });
    }

    /**
     * True if the detected country is subject to GDPR, if configuration applies it globally, or if
     * the country is unknown and configuration applies it when unknown. Example: a null country
     * code with gdprAppliesWhenUnknown false and no global flag gives false.
     */
    public boolean isConsentRequired() throws DidomiNotReadyException {
        checkReady();
        return getCountryHelper().isGDPRCountry()
                // Also check if we should force consent or use country logic
                || getConfigurationRepository().getAppConfiguration().getApp().getGdprAppliesGlobally()
                // If gdprAppliesWhenUnknown is true and country code is not set
                || (getCountryHelper().getCode() == null && getConfigurationRepository().getAppConfiguration().getApp().getGdprAppliesWhenUnknown());
    }

    public boolean isError() {
        // No readiness check; reflects only failures that happened before ready.
        return mError;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public boolean isNoticeVisible() throws DidomiNotReadyException {
        checkReady();
        // Visible means cached and attached to a fragment manager; a cached but detached fragment
        // reads as not visible.
        return mNoticeFragment != null && mNoticeFragment.getFragmentManager() != null;
    }

    public boolean isPreferencesVisible() throws DidomiNotReadyException {
        checkReady();
        // Same visibility rule as for the notice: cached and attached to a fragment manager.
        return mPreferencesFragment != null && mPreferencesFragment.getFragmentManager() != null;
    }

    public boolean isReady() {
        return mReady;
    }

    /**
     * Returns whether the user consent status has at least
     * one required purpose or at least one required vendor
     * not in status consent (enabled/disabled) on the notice
     *
     * @return if at least one required purpose or vendor is missing
     */
    public boolean isUserConsentStatusPartial() throws DidomiNotReadyException {
        checkReady();
        if (!isConsentRequired()) {
            // If consent is not required, the consent is not partial
            return false;
        }
        // The emptiness test uses all required vendors, while completeness is checked against the
        // consent-only purposes and vendors below.
        if (mVendorRepository.getAllRequiredVendors().size() == 0) {
            // When there is no required vendor, consent is not partial
            return false;
        }
        // Partial if at least one required purpose or vendor is missing
        return !mConsentRepository.hasAllConsentStatus(mVendorRepository.getRequiredPurposesConsent(), mVendorRepository.getRequiredVendorsConsent());
    }

    /**
     * Checks run in this order: consent requirement, then legitimate-interest vendors, then
     * version. When shouldUseV2 is false, the result is always false.
     */
    public boolean isUserLegitimateInterestStatusPartial() throws DidomiNotReadyException {
        checkReady();
        if (!isConsentRequired()) {
            // If consent is not required, the consent is not partial
            return false;
        }
        if (mVendorRepository.getRequiredVendorsLegInt().size() == 0) {
            // When there is no required vendor, consent is not partial
            return false;
        }
        if (!mConfigurationRepository.shouldUseV2()) {
            // Legitimate Interest isn't used in v1
            return false;
        }
        // Partial if at least one required purpose or vendor is missing
        return !mConsentRepository
                .hasAllLegitimateInterestStatus(mVendorRepository.getRequiredPurposesLegInt(), mVendorRepository.getRequiredVendorsLegInt());
    }

    /**
     * Returns whether the user status has at least
     * one required purpose or at least one required vendor
     * not in status consent (enabled/disabled) or legitimate interest (enabled/disabled) on the notice
     *
     * @return if at least one required purpose or vendor is missing
     */
    public boolean isUserStatusPartial() throws DidomiNotReadyException {
        // Short-circuits, so the legitimate-interest check runs only when the consent status is
        // complete.
        return isUserConsentStatusPartial() || isUserLegitimateInterestStatusPartial();
    }

    void setNoticeFragment(AppCompatDialogFragment fragment) {
        // Replaces the cached notice fragment with no readiness or identity check.
        mNoticeFragment = fragment;
    }

    public void showNotice(AppCompatActivity activity) throws DidomiNotReadyException {
        checkReady();
        // The null activity is caught here before shouldConsentBeCollected runs; forceShowNotice
        // repeats the null and fragment-manager checks.
        if (activity == null) {
            Log.w("Activity passed to showNotice is null");
            return;
        }

        if (shouldConsentBeCollected()) {
            forceShowNotice(activity);
        }
    }

    public boolean shouldConsentBeCollected() throws DidomiNotReadyException {
        checkReady();
        // Collect consent when the status is partial and either it has expired or no status exists yet
        return isUserStatusPartial() && (getConsentRepository().numberOfDaysHasExceeded() || !getConsentRepository().hasAnyConsentStatus());
    }

    public void addEventListener(DidomiEventListener listener) {
        // Overload for the functional listener type; like the other overload, it works before
        // readiness.
        mEventsRepository.addEventListener(listener);
    }

    //endregion
}
