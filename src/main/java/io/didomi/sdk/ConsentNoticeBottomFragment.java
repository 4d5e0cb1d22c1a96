/*
 * Shows the consent notice as a non-cancelable bottom sheet. show commits the fragment; onCreate
 * registers it with Didomi as the current notice and obtains a ConsentNoticeViewModel for this
 * fragment. onCreateView inflates the layout and hands it to ConsentNoticeFragmentHelper, which
 * routes button actions to noticeCallback. The callback forwards choices to the view model or
 * opens the preferences screen, and onDestroy unregisters the fragment from Didomi.
 */
package io.didomi.sdk;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.didomi.sdk.common.ViewModelsFactory;
import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.notice.ConsentNoticeViewModel;

public class ConsentNoticeBottomFragment extends BottomSheetDialogFragment {
    /**
     * Agree and disagree go only to the view model. The vendors action opens preferences on the
     * "vendors" view, and learn more records the click and then opens preferences. Both casts
     * require the host activity to be an AppCompatActivity.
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
                // If the SDK is not ready the exception is only printed and nothing opens.
                Didomi.getInstance().showPreferences((AppCompatActivity) getActivity(), "vendors");
            } catch (DidomiNotReadyException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLearnMore() {
            viewModel.onLearnMoreButtonClicked();
            try {
                Didomi.getInstance().showPreferences((AppCompatActivity) getActivity());
            } catch (DidomiNotReadyException e) {
                e.printStackTrace();
            }
        }
    };
    private ConsentNoticeViewModel viewModel;

    /**
     * Runs when the dialog is shown: the peek height is set to the sheet's laid-out height so the
     * notice appears in full, and a layout pass on the coordinator's parent applies it. If the
     * sheet view is not found, nothing changes.
     */
    private static void adjustBottomSheetHeight(DialogInterface dialog) {
        BottomSheetDialog sheetDialog = (BottomSheetDialog) dialog;

        // Get the bottom sheet view
        FrameLayout bottomSheet = sheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

        if (bottomSheet != null) {
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) bottomSheet.getParent();

            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);

            behavior.setPeekHeight(bottomSheet.getHeight());

            // Request the container change
            coordinatorLayout.getParent().requestLayout();
        }
    }

    public static ConsentNoticeBottomFragment show(FragmentManager fragmentManager) {
        ConsentNoticeBottomFragment fragment = new ConsentNoticeBottomFragment();
        // Back presses and outside touches cannot close the notice; the user has to choose an
        // action.
        fragment.setCancelable(false);

        // create the transaction
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Add the consent notice fragment in the transaction
        transaction.add(fragment, "io.didomi.dialog.CONSENT_BOTTOM");

        // Commit the transaction
        transaction.commitAllowingStateLoss();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Didomi didomi = Didomi.getInstance();
            // Registration comes first so Didomi knows the notice is showing. If the SDK is not
            // ready, the fragment is dismissed and viewModel stays null.
            didomi.setNoticeFragment(this);
            viewModel = ViewModelsFactory.createConsentNoticeViewModelFactory(
                    didomi.getConfigurationRepository(),
                    didomi.getEventsRepository(),
                    didomi.getLanguagesHelper()
            )
                    .getModel(this);
        } catch (DidomiNotReadyException e) {
            Log.w("Trying to create fragment when SDK is not ready; abort.");
            dismiss();
        }
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // With no view model the fragment returns no view.
        if (viewModel == null) {
            return null;
        }
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_consent_notice, container, false);

        new ConsentNoticeFragmentHelper(view, viewModel, noticeCallback).setupView();

        // The dialog already exists when onCreateView runs, so the show listener can be attached
        // here to size the sheet once it is visible.
        getDialog().setOnShowListener(ConsentNoticeBottomFragment::adjustBottomSheetHeight);

        return view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this fragment as Didomi's current notice when it is destroyed, matching the
        // registration in onCreate.
        Didomi.getInstance().clearNoticeFragment(this);
    }

}
