/*
 * Shows, in a bottom sheet, the name, description and legal text of the data processing item held
 * by a DataProcessingDetailsViewModel. createAndShow stores the fragment manager and then commits
 * an add transaction. onCreate obtains the view model for the hosting activity, and setupDialog
 * fills the views from it or dismisses when it is missing. Closing clears the view model's
 * selected item before dismissing.
 */
package io.didomi.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.didomi.sdk.common.ViewModelsFactory;
import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.purpose.DataProcessingDetailsViewModel;
import io.didomi.sdk.utils.PreferencesTitleUtil;

public class AdditionalDataProcessingDetailFragment extends BottomSheetDialogFragment {

    public static final String TAG = "io.didomi.dialog.ADDITIONAL_DATA_PROCESSING_DETAIL";
    private FragmentManager fragmentManager;
    private DataProcessingDetailsViewModel viewModel;
    /**
     * Created once per fragment and bound to onCloseClicked, then attached to the close button in
     * setupDialog.
     */
    private final View.OnClickListener closeClickListener = this::onCloseClicked;

    private NestedScrollView scrollView;

    /**
     * The manager must be stored before prepareAndShow, which begins its transaction on that
     * field.
     */
    public static void createAndShow(FragmentManager fragmentManager) {
        AdditionalDataProcessingDetailFragment fragment = new AdditionalDataProcessingDetailFragment();
        fragment.storeFragmentManager(fragmentManager);
        fragment.prepareAndShow();
    }

    private void storeFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Clearing the selection in the view model, which is obtained for the activity, means no item
     * stays selected after the sheet closes.
     */
    private void onCloseClicked(View v) {
        // Clear selected data
        viewModel.setSelectedItem(null);

        // Dismiss dialog
        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Didomi.getInstance throws DidomiNotReadyException before SDK initialization, which
        // dismisses the sheet. With no activity, viewModel stays null and setupDialog later
        // dismisses.
        try {
            Didomi didomi = Didomi.getInstance();
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            viewModel = ViewModelsFactory.createDataProcessingDetailsViewModelFactory(
                    didomi.getConfigurationRepository(),
                    didomi.getEventsRepository(),
                    didomi.getLanguagesHelper()
            )
                    .getModel(activity);
        } catch (DidomiNotReadyException e) {
            android.util.Log.i("Didomi", "Trying to create fragment when SDK is not ready; abort.");
            dismiss();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // scrollView is null until setupDialog has run; once set, each resume returns the content
        // to the top.
        super.onResume();
        // Force scroll to top
        if (scrollView != null)
            scrollView.scrollTo(0,0);
    }

    /**
     * Committing with state loss allowed lets the add go through even after the host saved its
     * state, at the cost that the addition may not be restored.
     */
    public void prepareAndShow() {
        // create the transaction
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Add the data processing fragment in the transaction
        transaction.add(this, TAG);

        // Commit the transaction
        transaction.commitAllowingStateLoss();
    }


    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        View view = View.inflate(getContext(), R.layout.fragment_additional_data_processing_detail, null);

        // Covers both a missing view model and an uninitialized one; the layout is not shown in
        // either case.
        if (viewModel == null || !viewModel.isInitialized()) {
            Log.e("Additional data processing not initialized, abort.");
            dismiss();
            return;
        }

        // Set preferences title
        PreferencesTitleUtil.displayPreferencesTitle(view, viewModel.getAppTitle());

        // Set title text view
        TextView title = view.findViewById(R.id.data_processing_title);
        title.setText(viewModel.getName());

        // Set description text view
        TextView descriptionView = view.findViewById(R.id.data_processing_description);
        String description = viewModel.getDescription();
        // Null or empty text hides the view instead of leaving a blank gap; the legal text below
        // follows the same rule.
        if (TextUtils.isEmpty(description)) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setText(description);
        }

        // Set legal text view
        TextView descriptionLegalView = view.findViewById(R.id.data_processing_description_legal);
        String descriptionLegal = viewModel.getDescriptionLegal();
        if (TextUtils.isEmpty(descriptionLegal)) {
            descriptionLegalView.setVisibility(View.GONE);
        } else {
            descriptionLegalView.setText(descriptionLegal);
        }

        // Set close button action
        ImageButton closeButton = view.findViewById(R.id.button_preferences_close);
        closeButton.setOnClickListener(closeClickListener);

        scrollView = view.findViewById(R.id.data_processing_scroll_view);

        dialog.setContentView(view);

        // Behaviour
        BottomSheetBehavior behavior = BottomSheetBehavior.from(dialog.findViewById(R.id.design_bottom_sheet));
        // Opens fully expanded, and as it is not hideable a downward swipe cannot dismiss it; only
        // the close button does.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setHideable(false);

        // Peek height in pixels is set far above usual screen heights, so even the collapsed state
        // shows the sheet at full height.
        final int peekHeight = 5000;
        behavior.setPeekHeight(peekHeight);
    }
}
