/*
 * Builds the SDK's screen view models through AndroidX's ViewModelProvider. Each static factory
 * method binds a model class to a lambda that calls its constructor with the given repositories
 * and helpers. getModel then asks the fragment's or activity's store for that class, and the store
 * calls create, and so the lambda, only when it holds no model of that class yet. The model
 * therefore lives as long as that store, and later calls return the same instance.
 */
package io.didomi.sdk.common;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import io.didomi.sdk.ConsentRepository;
import io.didomi.sdk.ContextHelper;
import io.didomi.sdk.LanguagesHelper;
import io.didomi.sdk.VendorRepository;
import io.didomi.sdk.config.ConfigurationRepository;
import io.didomi.sdk.events.EventsRepository;
import io.didomi.sdk.notice.ConsentNoticeViewModel;
import io.didomi.sdk.purpose.DataProcessingDetailsViewModel;
import io.didomi.sdk.purpose.PurposesViewModel;
import io.didomi.sdk.purpose.TVDataProcessingDetailsViewModel;
import io.didomi.sdk.purpose.TVPurposesViewModel;
import io.didomi.sdk.vendors.TVDeviceStorageDisclosuresViewModel;
import io.didomi.sdk.vendors.TVVendorsViewModel;
import io.didomi.sdk.vendors.VendorsViewModel;

import java.util.function.Supplier;

/**
 * Creates a view model of the screens with the SDK's repositories, and gets it from the fragment's
 * or activity's store under the default key (so a plain ViewModelProvider finds it too).
 */
public class ViewModelsFactory<T extends ViewModel> implements ViewModelProvider.Factory {

    /**
     * The class passed to ViewModelProvider.get, which also fixes the default key the model is
     * stored under.
     */
    private final Class<T> modelClass;
    /**
     * Builds a new model each time it is called; the repositories are captured when the factory is
     * made.
     */
    private final Supplier<T> creator;

    private ViewModelsFactory(Class<T> modelClass, Supplier<T> creator) {
        this.modelClass = modelClass;
        this.creator = creator;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <V extends ViewModel> V create(@NonNull Class<V> requested) {
        // The requested class is ignored and the cast unchecked: it holds because getModel
        // requests modelClass, which is what the creator builds.
        return (V) creator.get();
    }

    public T getModel(Fragment fragment) {
        // Scoped to the fragment, so a configuration change keeps the model, while destroying the
        // fragment for good clears it.
        return new ViewModelProvider(fragment, this).get(modelClass);
    }

    public T getModel(FragmentActivity activity) {
        // Scoped to the activity, so every fragment that asks through its activity gets one shared
        // model.
        return new ViewModelProvider(activity, this).get(modelClass);
    }

    /**
     * Purposes screen: the model gets all six arguments, in the order given.
     */
    public static ViewModelsFactory<PurposesViewModel> createPurposesViewModelFactory(
            ConfigurationRepository configurationRepository, EventsRepository eventsRepository, VendorRepository vendorRepository,
            LanguagesHelper languagesHelper, ConsentRepository consentRepository, ContextHelper contextHelper) {
        return new ViewModelsFactory<>(PurposesViewModel.class, () -> new PurposesViewModel(
                configurationRepository, eventsRepository, vendorRepository, languagesHelper, consentRepository, contextHelper));
    }

    /**
     * Detail of one data processing; this model needs only configuration, events and languages.
     */
    public static ViewModelsFactory<DataProcessingDetailsViewModel> createDataProcessingDetailsViewModelFactory(
            ConfigurationRepository configurationRepository, EventsRepository eventsRepository, LanguagesHelper languagesHelper) {
        return new ViewModelsFactory<>(DataProcessingDetailsViewModel.class, () -> new DataProcessingDetailsViewModel(
                configurationRepository, eventsRepository, languagesHelper));
    }

    /**
     * Consent notice, with the same three dependencies as the data processing detail.
     */
    public static ViewModelsFactory<ConsentNoticeViewModel> createConsentNoticeViewModelFactory(
            ConfigurationRepository configurationRepository, EventsRepository eventsRepository, LanguagesHelper languagesHelper) {
        return new ViewModelsFactory<>(ConsentNoticeViewModel.class, () -> new ConsentNoticeViewModel(
                configurationRepository, eventsRepository, languagesHelper));
    }

    /**
     * Vendors screen, with the vendor repository added to the three common ones.
     */
    public static ViewModelsFactory<VendorsViewModel> createVendorsViewModelFactory(
            ConfigurationRepository configurationRepository, EventsRepository eventsRepository, VendorRepository vendorRepository,
            LanguagesHelper languagesHelper) {
        return new ViewModelsFactory<>(VendorsViewModel.class, () -> new VendorsViewModel(
                configurationRepository, eventsRepository, vendorRepository, languagesHelper));
    }

    /**
     * TV purposes screen, built with the same six arguments as createPurposesViewModelFactory.
     */
    public static ViewModelsFactory<TVPurposesViewModel> createTVPurposesViewModelFactory(
            ConfigurationRepository configurationRepository, EventsRepository eventsRepository, VendorRepository vendorRepository,
            LanguagesHelper languagesHelper, ConsentRepository consentRepository, ContextHelper contextHelper) {
        return new ViewModelsFactory<>(TVPurposesViewModel.class, () -> new TVPurposesViewModel(
                configurationRepository, eventsRepository, vendorRepository, languagesHelper, consentRepository, contextHelper));
    }

    /**
     * TV data processing detail, with the same three arguments as the mobile one.
     */
    public static ViewModelsFactory<TVDataProcessingDetailsViewModel> createTVDataProcessingDetailsViewModelFactory(
            ConfigurationRepository configurationRepository, EventsRepository eventsRepository, LanguagesHelper languagesHelper) {
        return new ViewModelsFactory<>(TVDataProcessingDetailsViewModel.class, () -> new TVDataProcessingDetailsViewModel(
                configurationRepository, eventsRepository, languagesHelper));
    }

    /**
     * TV vendors screen; the model is built from the configuration, events, vendor repository and
     * languages helper.
     */
    public static ViewModelsFactory<TVVendorsViewModel> createTVVendorsViewModelFactory(
            ConfigurationRepository configurationRepository, EventsRepository eventsRepository, VendorRepository vendorRepository,
            LanguagesHelper languagesHelper, ConsentRepository consentRepository, ContextHelper contextHelper) {
        return new ViewModelsFactory<>(TVVendorsViewModel.class, () -> new TVVendorsViewModel(
                configurationRepository, eventsRepository, vendorRepository, languagesHelper));
    }

    /**
     * TV device-storage disclosures; no events repository goes into this model.
     */
    public static ViewModelsFactory<TVDeviceStorageDisclosuresViewModel> createTVDeviceStorageDisclosuresViewModelFactory(
            ConfigurationRepository configurationRepository, VendorRepository vendorRepository, LanguagesHelper languagesHelper) {
        return new ViewModelsFactory<>(TVDeviceStorageDisclosuresViewModel.class, () -> new TVDeviceStorageDisclosuresViewModel(
                configurationRepository, vendorRepository, languagesHelper));
    }
}
