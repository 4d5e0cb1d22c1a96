/*
 * Shows the consent notice as a non-cancelable dialog fragment and routes its buttons. show adds
 * it under a fixed tag. onCreate registers it as the SDK's notice fragment and builds the view
 * model, onCreateView fills the layout through ConsentNoticeFragmentHelper with the callback
 * below, and onDestroy unregisters it. Agree, disagree and learn-more go to the view model, and
 * the partners and learn-more buttons also open the preferences screen.
 */
package io.didomi.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import io.didomi.sdk.common.ViewModelsFactory;
import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.notice.ConsentNoticeViewModel;

/**
 * The consent notice as a dialog in the middle of the screen (notice position "popup").
 */
public class ConsentNoticePopupFragment extends AppCompatDialogFragment {

    private ConsentNoticeViewModel viewModel;

    /**
     * Both preference-opening methods cast the host activity to AppCompatActivity, so the dialog
     * must be shown from one. When the SDK is not ready, they only print the stack trace and
     * nothing opens.
     */
    private final ConsentNoticeFragmentHelper.Callback noticeCallback = new ConsentNoticeFragmentHelper.Callback() {
        @Override
        public void onAgree() {
            viewModel.onAgreeButtonClicked();
        }

        @Override
        public void onDisagree() {
            viewModel.onDisagreeButtonClicked();
        }

        @Override
        public void onGoToVendors() {
            try {
                Didomi.getInstance().showPreferences((AppCompatActivity) getActivity(), Didomi.VIEW_VENDORS);
            } catch (DidomiNotReadyException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLearnMore() {
            // The view model hears of the click before the preferences screen is opened.
            viewModel.onLearnMoreButtonClicked();
            try {
                Didomi.getInstance().showPreferences((AppCompatActivity) getActivity());
            } catch (DidomiNotReadyException e) {
                e.printStackTrace();
            }
        }
    };

    public static ConsentNoticePopupFragment show(FragmentManager fragmentManager) {
        ConsentNoticePopupFragment fragment = new ConsentNoticePopupFragment();
        // Not cancelable, so back presses and taps outside leave the notice open.
        fragment.setCancelable(false);
        // Lets the dialog be added even after the host has saved its state; the addition can then
        // be lost if that state is restored.
        fragmentManager.beginTransaction().add(fragment, "io.didomi.dialog.CONSENT_POPUP").commitAllowingStateLoss();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Didomi didomi = Didomi.getInstance();
            didomi.setNoticeFragment(this);
            viewModel = ViewModelsFactory.createConsentNoticeViewModelFactory(
                    didomi.getConfigurationRepository(), didomi.getEventsRepository(), didomi.getLanguagesHelper())
                    .getModel(this);
        } catch (DidomiNotReadyException e) {
            Log.w("Trying to create fragment when SDK is not ready; abort.");
            // viewModel stays null here, and onCreateView checks for that to return no view.
            dismiss();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (viewModel == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_consent_notice, container, false);
        new ConsentNoticeFragmentHelper(view, viewModel, noticeCallback).setupView();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Didomi.getInstance().clearNoticeFragment(this);
    }
}
