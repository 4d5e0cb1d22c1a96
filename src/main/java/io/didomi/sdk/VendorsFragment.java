/*
 * Shows the vendor list as a bottom sheet whose view model is built in onCreate from the Didomi
 * singleton; if that fails, the view model stays null and setupDialog and onActivityCreated return
 * early. setupDialog inflates the layout, fills its texts from the view model and wires the list
 * adapter, whose row callbacks come back here through VendorItemListener. Each vendor switch
 * change goes to the view model first, then the changed row is redrawn and the bulk switch is
 * recomputed. Changes to the selected vendor's consent and legitimate-interest states arrive
 * through LiveData observers. Closing and saving both notify the dismissed listener before
 * dismissing.
 */
package io.didomi.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.didomi.sdk.common.ViewModelsFactory;
import io.didomi.sdk.events.PreferencesClickVendorSaveChoicesEvent;
import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.switchlibrary.RMTristateSwitch;
import io.didomi.sdk.utils.PreferencesTitleUtil;
import io.didomi.sdk.vendors.VendorsViewModel;

public class VendorsFragment extends BottomSheetDialogFragment implements VendorsAdapter.VendorItemListener {

    public static final String TAG = "io.didomi.dialog.VENDORS";

    private OnVendorsDismissedListener dismissedListener;
    private VendorsAdapter adapter;
    private TextView vendorsText;
    private TextView vendorsSubText;
    private RMTristateSwitch allVendorsSwitch;
    private VendorsViewModel viewModel;

    /**
     * When the view model does not handle bulk state, the switch is hidden and gets no click
     * listener, and refreshAllVendorsSwitch returns early for it.
     */
    private void setupAllVendorsSwitch() {
        if (!viewModel.shouldHandleAllVendorsState()) {
            allVendorsSwitch.setVisibility(View.GONE);
        } else {
            refreshAllVendorsSwitch();
            allVendorsSwitch.setOnClickListener(allVendorsClickListener);
        }
    }

    /**
     * Only fires the save-choices event here; it then notifies the listener and dismisses, the
     * same as close.
     */
    private void onSaveClicked(View view) {
        viewModel.triggerEvent(new PreferencesClickVendorSaveChoicesEvent());
        if (dismissedListener != null) {
            dismissedListener.onVendorsDismissed();
        }
        dismiss();
    }

    /**
     * The view model is updated first, so the redrawn row and the recomputed bulk switch both read
     * the new state.
     */
    private void onConsentSwitchChanged(Vendor vendor, @RMTristateSwitch.RMTristateSwitchState int state) {
        viewModel.handleVendorConsentSwitchChanged(vendor, state);
        adapter.notifyVendorChanged(vendor);
        refreshAllVendorsSwitch();
    }

    /**
     * Ignores values published while the view model reports it is initializing vendor data, so
     * they are not taken as user changes. It also ignores a null state, a missing selected vendor,
     * and a vendor whose consent state is not handled.
     */
    private void onConsentStateChanged(@Nullable Integer state) {
        if (viewModel.isInitializingVendorData()) {
            return;
        }

        Vendor vendor = viewModel.getSelectedVendor().getValue();
        if (vendor != null && viewModel.shouldHandleConsentState(vendor) && state != null) {
            onConsentSwitchChanged(vendor, state);
        }
    }

    /**
     * Right when allVendorsEnabled holds, which is checked first. Left when allVendorsDisabled
     * holds. Otherwise the switch goes to middle, and setState is skipped if it is already there.
     */
    private void refreshAllVendorsSwitch() {
        if (!viewModel.shouldHandleAllVendorsState()) {
            return;
        }

        if (viewModel.allVendorsEnabled()) {
            allVendorsSwitch.setState(RMTristateSwitch.STATE_RIGHT);
        } else if (viewModel.allVendorsDisabled()) {
            allVendorsSwitch.setState(RMTristateSwitch.STATE_LEFT);
        } else if (allVendorsSwitch.getState() != RMTristateSwitch.STATE_MIDDLE) {
            allVendorsSwitch.setState(RMTristateSwitch.STATE_MIDDLE);
        }
    }

    private void onCloseClicked(View view) {
        if (dismissedListener != null) {
            dismissedListener.onVendorsDismissed();
        }
        dismiss();
    }

    /**
     * Mirrors onConsentSwitchChanged for the legitimate-interest switch, with the same
     * update-then-redraw order.
     */
    private void onLegIntSwitchChanged(Vendor vendor, @RMTristateSwitch.RMTristateSwitchState int state) {
        viewModel.handleVendorLegIntSwitchChanged(vendor, state);
        adapter.notifyVendorChanged(vendor);
        refreshAllVendorsSwitch();
    }

    /**
     * Same guards as onConsentStateChanged, except that it checks whether the vendor's
     * legitimate-interest state is handled.
     */
    private void onLegIntStateChanged(@Nullable Integer state) {
        if (viewModel.isInitializingVendorData()) {
            return;
        }

        Vendor vendor = viewModel.getSelectedVendor().getValue();
        if (vendor != null && viewModel.shouldHandleLegitimateInterestState(vendor) && state != null) {
            onLegIntSwitchChanged(vendor, state);
        }
    }

    /**
     * These method references are bound to this instance when the fragment is constructed.
     */
    private final View.OnClickListener allVendorsClickListener = this::onAllVendorsSwitchClicked;
    private final View.OnClickListener closeClickListener = this::onCloseClicked;
    private final View.OnClickListener saveClickListener = this::onSaveClicked;

    /**
     * Animation is turned off during the programmatic change and set back to 150 at the end.
     */
    private void onAllVendorsSwitchClicked(View view) {
        allVendorsSwitch.setAnimationDuration(0);

        // Cycles left to middle to right and back to left; for example, a click on a middle switch
        // makes it right, and that new state is what updateAllVendors receives.
        if (allVendorsSwitch.getState() == RMTristateSwitch.STATE_LEFT) {
            allVendorsSwitch.setState(RMTristateSwitch.STATE_MIDDLE);
        }else if (allVendorsSwitch.getState() == RMTristateSwitch.STATE_MIDDLE) {
            allVendorsSwitch.setState(RMTristateSwitch.STATE_RIGHT);
        }else if (allVendorsSwitch.getState() == RMTristateSwitch.STATE_RIGHT) {
            allVendorsSwitch.setState(RMTristateSwitch.STATE_LEFT);
        }

        viewModel.updateAllVendors(allVendorsSwitch.getState());
        // Every row is rebound, because a bulk update can change any vendor's state.
        adapter.notifyDataSetChanged();
        viewModel.onBulkVendorSwitchWasToggled(allVendorsSwitch.getState());

        allVendorsSwitch.setAnimationDuration(150);
    }

    /**
     * Creates, stores and shows the {@link VendorsFragment}.
     *
     * @param fragmentManager the {@link FragmentManager} to use
     * @return the created fragment
     */
    public static VendorsFragment show(FragmentManager fragmentManager) {
        // Added with a tag and no container, so the fragment appears only as its dialog.
        VendorsFragment vendorsFragment = new VendorsFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(vendorsFragment, VendorsFragment.TAG);
        // commitAllowingStateLoss lets the add go ahead even after the host has saved its state,
        // though the transaction may then be lost on restore.
        transaction.commitAllowingStateLoss();
        return vendorsFragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Skips observing when onCreate could not build the view model.
        if (viewModel == null) {
            return;
        }

        VendorsViewModel vendorsViewModel = ViewModelProviders.of(this).get(VendorsViewModel.class);
        // The observers are bound to this fragment's lifecycle, so they stop delivering when it is
        // destroyed.
        vendorsViewModel.getSelectedVendorConsentState().observe(this, this::onConsentStateChanged);
        vendorsViewModel.getSelectedVendorLegIntState().observe(this, this::onLegIntStateChanged);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If any call here throws DidomiNotReadyException, the view model stays null, the
        // shown-vendors event is not reported, and the fragment dismisses itself.
        try {
            Didomi didomi = Didomi.getInstance();
            ViewModelsFactory viewModelFactory = ViewModelsFactory.createVendorsViewModelFactory(
                    didomi.getConfigurationRepository(),
                    didomi.getEventsRepository(),
                    didomi.getVendorRepository(),
                    didomi.getLanguagesHelper()
            );
            viewModel = (VendorsViewModel) viewModelFactory.getModel(this);

            // Report the event
            didomi.getApiEventsRepository().triggerUIActionShownVendorsEvent();
        } catch (DidomiNotReadyException e) {
            Log.w("Trying to create fragment when SDK is not ready; abort.");
            dismiss();
        }
    }

    @Override
    public void onVendorItemSelected() {
        // The child fragment manager nests the detail sheet under this fragment, so it is removed
        // along with it.
        VendorDetailFragment.createAndShow(getChildFragmentManager());
    }

    @Override
    public void onVendorSwitchChanged(Vendor vendor, @RMTristateSwitch.RMTristateSwitchState int state) {
        // Handles a row's own switch, updating the view model before the row and the bulk switch
        // are redrawn.
        viewModel.onGlobalVendorSwitchChanged(vendor, state);
        adapter.notifyVendorChanged(vendor);
        refreshAllVendorsSwitch();
    }

    /**
     * Set the listener for our specific interface
     *
     * @param listener the listener that is used to notify the listeners
     */
    public void setOnVendorsDismissedListener(OnVendorsDismissedListener listener) {
        dismissedListener = listener;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Leaves the dialog without custom content when onCreate failed.
        if (viewModel == null) {
            return;
        }
        @SuppressLint("InflateParams")
        View contentView = View.inflate(getContext(), R.layout.fragment_vendors, null);

        RecyclerView vendorsRecyclerView = contentView.findViewById(R.id.vendors_recycler_view);
        ImageView vendorLogoImageView = contentView.findViewById(R.id.vendor_logo_bottom_bar);

        vendorsText = contentView.findViewById(R.id.vendors_text);
        vendorsText.setText(viewModel.getText());

        PreferencesTitleUtil.displayPreferencesTitle(contentView, viewModel.getAppTitle());

        // matches("") is true only for empty text, so a view with no text is hidden instead of
        // leaving blank space.
        if (vendorsText.getText().toString().matches("")){
            vendorsText.setVisibility(View.GONE);
        }

        vendorsSubText = contentView.findViewById(R.id.vendors_subtext);
        vendorsSubText.setText(viewModel.getSubText());

        if (vendorsSubText.getText().toString().matches("")){
            vendorsSubText.setVisibility(View.GONE);
        }

        TextView allVendorsTextView = contentView.findViewById(R.id.all_vendors_text_view);
        allVendorsTextView.setText(viewModel.getAllVendorsText());

        allVendorsSwitch = contentView.findViewById(R.id.switch_all_vendors);
        setupAllVendorsSwitch();

        // The adapter reads its vendors from this same view model, and this fragment receives its
        // row callbacks.
        adapter = new VendorsAdapter(vendorsRecyclerView.getContext(), viewModel);
        adapter.setItemListener(this);

        vendorsRecyclerView.setScrollContainer(false);
        // Declares that item changes do not change the list's own size, so RecyclerView can skip
        // relayout on updates.
        vendorsRecyclerView.setHasFixedSize(true);
        vendorsRecyclerView.setAdapter(adapter);
        vendorsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        contentView.findViewById(R.id.button_preferences_close).setOnClickListener(closeClickListener);
        ((TextView) contentView.findViewById(R.id.vendors_title)).setText(viewModel.getTitle());

        Button acceptButton = (AppCompatButton) contentView.findViewById(R.id.button_save);

        acceptButton.setOnClickListener(saveClickListener);

        acceptButton.setText(viewModel.getSaveButtonLabel());
        acceptButton.setBackground(viewModel.getHighlightBackground());
        acceptButton.setTextColor(viewModel.getHighlightTextColor());

        dialog.setContentView(contentView);

        // design_bottom_sheet is the Material dialog's sheet container, and it is found only after
        // setContentView, so this step must follow it.
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(
                dialog.findViewById(R.id.design_bottom_sheet)
        );
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // With the sheet expanded and not hideable, it cannot be swiped away; leaving is only
        // through close or save.
        bottomSheetBehavior.setHideable(false);
        bottomSheetBehavior.setPeekHeight(5000);

        // INVISIBLE, unlike GONE, keeps the logo's space in the bottom bar.
        if (viewModel.shouldHideDidomiLogo()) {
            vendorLogoImageView.setVisibility(View.INVISIBLE);
        } else {
            vendorLogoImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An interface that is used to notify / inform the listeners that the fragment was dismissed
     */
    public interface OnVendorsDismissedListener {
        /**
         * Called by both close and save just before the fragment dismisses; it is not called when
         * the sheet is dismissed in other ways.
         */
        void onVendorsDismissed();
    }
}
