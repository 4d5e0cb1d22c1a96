/*
 * Shows the vendors screen's selected vendor in an expanded bottom sheet, building its content in
 * setupDialog. The data comes from the VendorsViewModel owned by the parent fragment. The tristate
 * switch writes each change straight into that model.
 */
package io.didomi.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.didomi.sdk.switchlibrary.RMTristateSwitch;
import io.didomi.sdk.vendors.VendorsViewModel;

/**
 * The vendor selected in the vendors screen: its name, privacy policy and consent switch (which
 * acts on the vendors screen's view model).
 */
public class VendorDetailFragment extends BottomSheetDialogFragment {

    public static final String TAG = "io.didomi.dialog.VENDOR_DETAIL";

    public static VendorDetailFragment createAndShow(FragmentManager fragmentManager) {
        VendorDetailFragment fragment = new VendorDetailFragment();
        fragment.show(fragmentManager, TAG);
        return fragment;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View view = View.inflate(getContext(), R.layout.fragment_vendor_detail, null);
        // requireParentFragment throws IllegalStateException when this sheet has no parent
        // fragment, for example when it is shown from an activity's fragment manager.
        VendorsViewModel viewModel = new ViewModelProvider(requireParentFragment()).get(VendorsViewModel.class);
        Vendor vendor = viewModel.getSelectedVendor().getValue();
        // With no selected vendor, the sheet closes right after setup, before any content is set
        // on the dialog.
        if (vendor == null) {
            Log.e("Vendor not initialized, abort.");
            dismiss();
            return;
        }

        ((TextView) view.findViewById(R.id.vendor_title)).setText(vendor.getName());
        ((TextView) view.findViewById(R.id.vendor_privacy_policy)).setText(vendor.getPrivacyPolicyUrl());

        RMTristateSwitch consentSwitch = view.findViewById(R.id.vendor_consent_switch);
        Integer state = viewModel.getSelectedVendorConsentState().getValue();
        // A null state falls back to the middle position of the tristate switch.
        consentSwitch.setState(state != null ? state : RMTristateSwitch.STATE_MIDDLE);
        // Each switch change is pushed to the model as it happens, and nothing is saved here.
        consentSwitch.addSwitchObserver((switchButton, newState) -> viewModel.setSelectedVendorConsentState(newState));

        view.findViewById(R.id.button_preferences_close).setOnClickListener(v -> {
            // Clearing the selection before dismissing means a later sheet opened without a new
            // selection closes itself at the null check.
            viewModel.setSelectedVendor(null);
            dismiss();
        });

        dialog.setContentView(view);
        // design_bottom_sheet is the Material sheet container. Setting it to expanded shows the
        // whole content at once instead of a partly open sheet.
        BottomSheetBehavior.from(dialog.findViewById(R.id.design_bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
    }
}
