/*
 * Shows a bottom sheet with the details of the purpose currently selected in the shared
 * PurposesViewModel, with consent and legitimate-interest switches whose changes are written back
 * to the view model and reported as a UI action event. createAndShow stores the FragmentManager
 * and then commits a transaction that adds the fragment. onCreate gets the view model from the
 * Didomi singleton's repositories, scoped to the host activity. setupDialog then builds the
 * content from that model's selected purpose. The sheet dismisses itself if the SDK is not ready
 * or no purpose is selected, and onResume scrolls the content back to the top.
 */
package io.didomi.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.didomi.sdk.common.ViewModelsFactory;
import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.purpose.PurposesViewModel;
import io.didomi.sdk.switchlibrary.RMTristateSwitch;
import io.didomi.sdk.utils.PreferencesTitleUtil;

public class PurposeDetailFragment extends BottomSheetDialogFragment {

    /**
     * Tag under which prepareAndShow adds this fragment to the FragmentManager.
     */
    public static final String TAG = "io.didomi.dialog.PURPOSE_DETAIL";

    /**
     * Set only through createAndShow; prepareAndShow dereferences it, so it must be assigned
     * before showing.
     */
    private FragmentManager fragmentManager;
    /**
     * Stays null when onCreate finds no activity or the SDK is not ready; setupDialog checks it
     * before building any view.
     */
    private PurposesViewModel viewModel;
    /**
     * Assigned in setupDialog, so it is null until the dialog content exists; onResume checks for
     * that.
     */
    private NestedScrollView scrollView;

    public static PurposeDetailFragment createAndShow(FragmentManager fragmentManager) {
        PurposeDetailFragment fragment = new PurposeDetailFragment();
        // The manager must be stored before prepareAndShow runs, because prepareAndShow begins its
        // transaction on this field.
        fragment.setFragmentManager(fragmentManager);
        fragment.prepareAndShow();
        return fragment;
    }

    private final View.OnClickListener onCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCloseClicked(v);
        }
    };

    private void onCloseClicked(View v) {
        dismiss();
    }

    private void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Callback when consent changes for a purpose
     */
    private void onPurposeConsentChanged(Purpose purpose, RMTristateSwitch switchButton, int state) {
        // Any state other than STATE_RIGHT counts as a refusal and disables the purpose.
        if (state == RMTristateSwitch.STATE_RIGHT) {
            viewModel.enablePurpose(purpose);
        } else {
            viewModel.disablePurpose(purpose);
        }
        // Stores the raw switch state so setupDialog can restore the consent switch from
        // getSelectedPurposeConsentState when the sheet is built again.
        viewModel.setSelectedPurposeConsentState(state);
        // The model update above has already been applied when this runs; if the SDK is not ready,
        // only the event is skipped and the stack trace is printed.
        try {
            Didomi.getInstance().getApiEventsRepository().triggerUIActionPurposeChangedEvent();
        } catch (DidomiNotReadyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback when legitimate interest changes for a purpose
     */
    private void onLegitimateInterestChanged(Purpose purpose, RMTristateSwitch switchButton, int state) {
        // Any state other than STATE_RIGHT disables legitimate interest; the raw state is stored
        // in both branches.
        if (state == RMTristateSwitch.STATE_RIGHT) {
            viewModel.enableLegitimatePurpose(purpose);
            viewModel.setSelectedPurposeLegIntState(state);
        } else {
            viewModel.disableLegitimatePurpose(purpose);
            viewModel.setSelectedPurposeLegIntState(state);
        }
        // Event failures are only printed, so the switch change stays applied to the view model.
        try {
            Didomi.getInstance().getApiEventsRepository().triggerUIActionPurposeChangedEvent();
        } catch (DidomiNotReadyException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            final Didomi didomi = Didomi.getInstance();
            final FragmentActivity activity = getActivity();
            // Returning here leaves viewModel null, so setupDialog later exits without adding any
            // content.
            if (activity == null) {
                return;
            }

            // The factory's model is obtained for the activity, so this sheet works on the same
            // model as any other screen that requests it for that activity.
            viewModel = (PurposesViewModel) ViewModelsFactory.createPurposesViewModelFactory(
                    didomi.getConfigurationRepository(),
                    didomi.getEventsRepository(),
                    didomi.getVendorRepository(),
                    didomi.getLanguagesHelper(),
                    didomi.getConsentRepository(),
                    didomi.getContextHelper()
            ).getModel(activity);

        } catch (DidomiNotReadyException e) {
            // The SDK is not ready yet, so there is no model to show; the sheet logs this and
            // dismisses itself.
            android.util.Log.i("Didomi", "Trying to create fragment when SDK is not ready; abort.");
            // automatically close this fragment
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // reset scroll position back to top
        if (scrollView != null) {
            // Each time the fragment resumes, the scroll position goes back to the top, so the
            // sheet always opens at the title.
            scrollView.scrollTo(0, 0);
        }
    }

    public void prepareAndShow() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // we add ourselves to the transaction
        transaction.add(this, TAG);
        // Unlike commit, this does not throw when the host state has already been saved, but the
        // added fragment may then be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // Guards the onCreate failure paths; the dialog is left without content.
        if (viewModel == null) {
            return;
        }

        View contentView = View.inflate(getContext(), R.layout.fragment_purpose_detail, null);
        PreferencesTitleUtil.displayPreferencesTitle(contentView, viewModel.getTitle());

        // display details
        final Purpose purpose = viewModel.getSelectedPurpose().getValue();

        if (purpose == null) {
            // The sheet depends on the caller selecting a purpose in the view model before showing
            // it; without one it logs and dismisses.
            Log.e("Purpose not initialized, abort.");
            // close this dialog
            dismiss();
            return;
        }

        RMTristateSwitch consentSwitch = contentView.findViewById(R.id.purpose_item_consent_switch);
        // Restores the state saved by onPurposeConsentChanged; when none is stored the switch
        // starts at state 1.
        consentSwitch.setState(viewModel.getSelectedPurposeConsentState().getValue() != null ? viewModel.getSelectedPurposeConsentState().getValue() : 1);
        consentSwitch.addSwitchObserver(((switchButton, state) -> onPurposeConsentChanged(purpose, switchButton, state)));

        final TextView purposeTitleView = contentView.findViewById(R.id.purpose_title);
        purposeTitleView.setText(viewModel.getPurposeName(purpose));

        final TextView purposeDescriptionView = contentView.findViewById(R.id.purpose_description);
        purposeDescriptionView.setText(viewModel.getPurposeDescription(purpose));
        // Visibility depends on the purpose's raw description, not on the text the view model
        // returned for the view.
        if (TextUtils.isEmpty(purpose.getDescription())) {
            purposeDescriptionView.setVisibility(View.GONE);
        }

        final TextView purposeDescriptionLegalView = contentView.findViewById(R.id.purpose_description_legal);
        if (viewModel.shouldShowDescriptionLegal()) {
            purposeDescriptionLegalView.setText(viewModel.getPurposeDescriptionLegal());
        } else {
            purposeDescriptionLegalView.setVisibility(View.GONE);
        }

        final TextView purposeConsentTitleView = contentView.findViewById(R.id.purpose_consent_title);
        purposeConsentTitleView.setText(viewModel.getConsentToggleText());

        LinearLayout consentToggle = contentView.findViewById(R.id.purpose_consent);
        // Essential purposes and purposes without a consent basis show no consent switch.
        if (purpose.isEssential() || !purpose.isConsent()) {
            consentToggle.setVisibility(View.GONE);
        }

        final boolean isV2 = viewModel.shouldUseV2();
        // The legitimate-interest row appears only when the model uses V2, the purpose has a
        // legitimate-interest basis, and the model does not report a special feature; otherwise
        // the whole row is hidden.
        if (isV2 && purpose.isLegitimateInterest() && !viewModel.isSpecialFeature()) {
            RMTristateSwitch legIntSwitch = contentView.findViewById(R.id.purpose_item_leg_int_switch);
            // An enabled legitimate interest maps to switch state 2, anything else to 0.
            int legIntState = viewModel.isLegitimatePurposeEnabled(purpose) ? 2 : 0;
            legIntSwitch.setState(legIntState);
            legIntSwitch.addSwitchObserver(((switchButton, state) -> onLegitimateInterestChanged(purpose, switchButton, state)));

            final TextView purposeLegIntTitleView = contentView.findViewById(R.id.purpose_leg_int_title);
            purposeLegIntTitleView.setText(viewModel.getLegitimateInterestToggleText());
        } else {
            LinearLayout legIntToggle = contentView.findViewById(R.id.purpose_leg_int);
            legIntToggle.setVisibility(View.GONE);
        }

        // The separator between the two switch rows is hidden whenever the view model says not to
        // show it.
        if (!viewModel.shouldDisplaySwitchesSeparator(purpose)) {
            final View switchesSeparator = contentView.findViewById(R.id.purpose_switches_separator);
            switchesSeparator.setVisibility(View.GONE);
        }

        // nested scroll view is used to make till the bottom separator visible
        // we must reset the scroll position when dialog is opened
        scrollView = contentView.findViewById(R.id.purpose_scroll_view);

        // The close button only dismisses the sheet; switch changes have already been applied to
        // the model as they happened.
        contentView.findViewById(R.id.button_preferences_close).setOnClickListener(onCloseClickListener);

        // encapsulate the view into a dialog
        dialog.setContentView(contentView);

        // The design_bottom_sheet container comes from the material bottom sheet dialog, so it is
        // looked up after setContentView has placed the content inside it.
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(dialog.findViewById(R.id.design_bottom_sheet));
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.setHideable(false);
        // Opened expanded, not hideable, and with a large fixed peek height, so the sheet shows at
        // full height and cannot be swiped away; only the close button or dismiss closes it.
        bottomSheetBehavior.setPeekHeight(5000);

    }
}
