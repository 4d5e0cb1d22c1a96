/*
 * Shows the purposes preferences screen as an expanded, non-hideable bottom sheet whose views are
 * all built in setupDialog from a PurposesViewModel resolved in onCreate. Purpose switch toggles
 * from the list and the consent or legitimate-interest states observed from the view model all
 * follow one path: the view model records the change, the affected row is refreshed, then
 * updateButtons recomputes the footer. Scrolling until the vendors label is visible marks the
 * bottom as reached, which unlocks the buttons and fades the scroll hint. The vendors sheet opens
 * from a button or from the OPEN_VENDORS argument, and its closing refreshes the vendors label
 * here. Lifecycle methods that check viewModel return early when it is null, which happens when
 * onCreate had no activity or the SDK threw not-ready.
 */
package io.didomi.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.didomi.sdk.common.ViewModelsFactory;
import io.didomi.sdk.events.PreferencesClickViewVendorsEvent;
import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.models.DataProcessing;
import io.didomi.sdk.purpose.DataProcessingDetailsViewModel;
import io.didomi.sdk.purpose.OnPurposeToggleListener;
import io.didomi.sdk.purpose.PurposesViewModel;
import io.didomi.sdk.utils.PreferencesTitleUtil;

/**
 * A class to keep track of the user's consent choices on the purposes screen
 */
public class PurposesFragment extends BottomSheetDialogFragment implements VendorsFragment.OnVendorsDismissedListener {

    /**
     * Set once the fade-out of the scroll hint has started; while it is non-null,
     * updateScrollIndicator never starts the fade again.
     */
    private AlphaAnimation scrollIndicatorAnimation;
    private TextView scrollIndicatorText;
    private View agreeDisagreeBar;
    /**
     * Argument key read at the end of setupDialog; when true, the vendors sheet opens right after
     * the purposes sheet is built.
     */
    public static final String OPEN_VENDORS = "OPEN_VENDORS";
    private NestedScrollView scrollView;
    /**
     * Placed at the end of the scrolled content: checkScrollToBottom treats any part of it being
     * on screen inside scrollView as having reached the bottom.
     */
    private TextView vendorsLabel;

    private ImageView logoBottomBar;
    private PurposesViewModel viewModel;
    private PurposesAdapter adapter;

    private AppCompatButton saveButton;
    private AppCompatButton agreeButton;
    private AppCompatButton disagreeButton;

    /**
     * Called by the adapter when a purpose switch changes; the view model is updated first so the
     * row refresh and the button update read the new state.
     */
    private final OnPurposeToggleListener purposeToggleListener = new OnPurposeToggleListener() {
        @Override
        public void onPurposeToggled(Purpose purpose, int newState) {
            viewModel.onPurposeSwitchToggled(purpose, newState);
            adapter.updatePurposeListItem(purpose);
            updateButtons();
        }
    };

    private final NestedScrollView.OnScrollChangeListener onScrollChangeListener
            = (nestedScrollView, x, y, oldX, oldY) -> onScrollChanged(nestedScrollView, x, y, oldX, oldY);

    /**
     * Fades the view from fully opaque to transparent over 1000 ms and sets it to GONE at the end,
     * so the hidden hint stops taking layout space; the running animation is returned so the
     * caller can keep a reference.
     */
    private AlphaAnimation fadeOut(final View view) {
        final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(1000);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        view.startAnimation(anim);

        return anim;
    }

    /**
     * Hides the hint at once when scrolling is not required; otherwise fades it out a single time
     * once scrolling is no longer suggested. The null and VISIBLE checks stop repeated calls from
     * restarting the fade, and a not-ready SDK leaves the hint unchanged.
     */
    private void updateScrollIndicator() {
        try {
            if (!Didomi.getInstance().shouldConsentBeCollected() || !viewModel.getDisableButtonsUntilScroll()) {
                // If consent should not be collected, buttons cannot be disabled. Disable the scroll indicator.
                scrollIndicatorText.setVisibility(View.GONE);
            } else if (scrollIndicatorAnimation == null && scrollIndicatorText.getVisibility() == View.VISIBLE
                    && !viewModel.shouldSuggestScrolling()) {
                scrollIndicatorAnimation = fadeOut(scrollIndicatorText);
            }
        } catch (DidomiNotReadyException e) {
            e.printStackTrace();
        }
    }

    // Listener method for our scroll
    private void onScrollChanged(NestedScrollView view, int x, int y, int oldX, int oldY) {
        // Once scrolling is no longer suggested, scroll events are ignored, so the bottom check
        // and button update stop running on every scroll.
        if (!viewModel.shouldSuggestScrolling()) {
            return;
        }
        checkScrollToBottom();
    }

    /**
     * Same order as the toggle listener: update the view model, redraw the row, then recompute the
     * buttons.
     */
    private void handlePurposeConsentChanged(Purpose purpose, int newState) {
        viewModel.onPurposeConsentChanged(purpose, newState);
        adapter.updatePurposeListItem(purpose);
        updateButtons();
    }

    /**
     * Puts the chosen processing into the activity-scoped details view model before the details
     * fragment is shown, so that fragment can read it; nothing is shown when the fragment is
     * detached or the SDK is not ready.
     */
    private void showDataProcessingDetails(DataProcessing dataProcessing) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Didomi didomi = Didomi.getInstance();

        try {
            DataProcessingDetailsViewModel viewModel = (DataProcessingDetailsViewModel) ViewModelsFactory
                    .createDataProcessingDetailsViewModelFactory(didomi.getConfigurationRepository(), didomi.getEventsRepository(), didomi.getLanguagesHelper())
                    .getModel(activity);

            viewModel.setSelectedItem(dataProcessing);

            AdditionalDataProcessingDetailFragment.createAndShow(activity.getSupportFragmentManager());
        } catch (DidomiNotReadyException e) {
            Log.e("Error while setting additional data processing model : " + e);
        }
    }

    /**
     * Registers this fragment on the new vendors sheet so its dismissal refreshes vendorsLabel;
     * nothing happens when there is no fragment manager.
     */
    private void showVendors() {
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            VendorsFragment vendorsFragment = VendorsFragment.show(manager);
            vendorsFragment.setOnVendorsDismissedListener(this);
        }
    }

    private final View.OnClickListener onCloseClickListener = this::onDismissClicked;
    private void onDismissClicked(View view) {
        viewModel.onDismissButtonClicked();
    }

    private void handlePurposeLegIntChanged(Purpose purpose, int newState) {
        viewModel.onPurposeLegIntChanged(purpose, newState);
        adapter.updatePurposeListItem(purpose);
        updateButtons();
    }

    /**
     * Three cases: while scrolling is suggested, agree and disagree stay visible but disabled at
     * half opacity; with no purposes defined they are enabled and save is hidden; otherwise the
     * bar is hidden and save is shown, enabled only when enabledPlusDisabledEqualRequired holds.
     */
    private void updateButtons() {
        updateScrollIndicator();
        if (viewModel.shouldSuggestScrolling()) {
            agreeButton.setEnabled(false);
            agreeButton.setAlpha(0.5f);
            disagreeButton.setEnabled(false);
            disagreeButton.setAlpha(0.5f);
            saveButton.setVisibility(View.GONE);
            agreeDisagreeBar.setVisibility(View.VISIBLE);
        } else if (viewModel.noPurposeIsDefined()) {
            agreeButton.setEnabled(true);
            agreeButton.setAlpha(1.0f);
            disagreeButton.setEnabled(true);
            disagreeButton.setAlpha(1.0f);
            saveButton.setVisibility(View.GONE);
            agreeDisagreeBar.setVisibility(View.VISIBLE);
        } else {
            agreeDisagreeBar.setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);

            if (viewModel.enabledPlusDisabledEqualRequired() && !viewModel.shouldSuggestScrolling()) {
                saveButton.setEnabled(true);
                saveButton.setAlpha(1.0f);
            } else {
                saveButton.setEnabled(false);
                saveButton.setAlpha(0.5f);
            }
        }
    }

    private final View.OnClickListener onVendorsClickListener = this::onVendorsClicked;
    private void onVendorsClicked(View view) {
        viewModel.triggerEvent(new PreferencesClickViewVendorsEvent());
        showVendors();
    }

    /**
     * commitAllowingStateLoss lets the add go through even after the host activity has saved its
     * state, in which case the transaction is not kept across a state restore.
     */
    public static PurposesFragment show(FragmentManager fragmentManager, boolean displayVendors) {
        // Create and show the dialog.
        PurposesFragment newFragment = new PurposesFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean(OPEN_VENDORS, displayVendors);
        newFragment.setArguments(bundle);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(newFragment, "io.didomi.dialog.PURPOSES");
        transaction.commitAllowingStateLoss();
        return newFragment;
    }

    public static void showDetails(Context context) {
        // The context is cast directly, so callers must pass an AppCompatActivity or a
        // ClassCastException is thrown.
        AppCompatActivity activity = (AppCompatActivity) context;
        FragmentManager manager = activity.getSupportFragmentManager();
        PurposeDetailFragment.createAndShow(manager);
    }

    /**
     * getLocalVisibleRect returns true as soon as any part of vendorsLabel is visible. The flag is
     * only ever set to true here, and the buttons are recomputed either way.
     */
    private void checkScrollToBottom() {
        Rect scrollBounds = new Rect();
        scrollView.getHitRect(scrollBounds);
        if (vendorsLabel.getLocalVisibleRect(scrollBounds)) {
            viewModel.setHasScrolledToTheBottom(true);
        }
        updateButtons();
    }

    private final View.OnClickListener onSaveClickListener = this::onSaveClicked;
    private void onSaveClicked(View view) {
        viewModel.onSaveButtonClicked();
    }

    private final View.OnClickListener onAgreeClickListener = this::onAgreeAllClicked;
    private void onAgreeAllClicked(View view) {
        viewModel.onAgreeAllButtonClicked();
    }

    private final View.OnClickListener onDisagreeClickListener = this::onDisagreeAllClicked;
    private void onDisagreeAllClicked(View view) {
        viewModel.onDisagreeAllButtonClicked();
    }

    private void setupAdditionalDataProcessing(View view) {
        // Taps on a processing link inside the generated text open that processing's details
        // screen.
        final PurposesViewModel.ClickableDataProcessingCallback clickableDataProcessingCallback = dataProcessing -> showDataProcessingDetails(dataProcessing);

        final TextView additionalDataProcessingView = view.findViewById(R.id.additional_data_processing);
        if (viewModel.shouldShowAdditionalDataProcessing()) {
            additionalDataProcessingView.setText(viewModel.getAdditionalDataProcessingText(clickableDataProcessingCallback));
            // LinkMovementMethod makes the clickable spans respond to taps; the link color is
            // matched to the body text.
            additionalDataProcessingView.setMovementMethod(LinkMovementMethod.getInstance());
            additionalDataProcessingView.setLinkTextColor(additionalDataProcessingView.getCurrentTextColor());
        } else {
            additionalDataProcessingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Observers are attached only when onCreate managed to build the view model.
        if (viewModel == null) {
            return;
        }

        // Both observers are bound to this fragment's lifecycle and act only when a purpose is
        // selected and the emitted state is non-null.
        viewModel.getSelectedPurposeConsentState().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer state) {
                if (viewModel.getSelectedPurpose().getValue() != null && state != null) {
                    handlePurposeConsentChanged(viewModel.getSelectedPurpose().getValue(), state);
                }
            }
        });

        viewModel.getSelectedPurposeLegIntState().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer state) {
                final Purpose selectedPurpose = viewModel.getSelectedPurpose().getValue();
                // The legitimate-interest change is applied only when the view model says this
                // purpose should handle that state.
                if (selectedPurpose != null && viewModel.shouldHandleLegitimateInterestState(selectedPurpose)) {
                    if (state != null) {
                        handlePurposeLegIntChanged(selectedPurpose, state);
                    }
                }
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);

        viewModel.onViewCancelled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Didomi didomi = Didomi.getInstance();

            // Register this fragment with Didomi before resolving the view model
            didomi.setPreferencesFragment(this);

            FragmentActivity activity = getActivity();
            if (activity != null) {
                viewModel = (PurposesViewModel) ViewModelsFactory.createPurposesViewModelFactory(
                        didomi.getConfigurationRepository(),
                        didomi.getEventsRepository(),
                        didomi.getVendorRepository(),
                        didomi.getLanguagesHelper(),
                        didomi.getConsentRepository(),
                        didomi.getContextHelper())
                        .getModel(activity);

                if (!viewModel.getShowWhenConsentIsMissing()) {
                    // Send the purposes shown event to the API
                    didomi.getApiEventsRepository().triggerUIActionShownPurposesEvent();
                }
            }
        } catch (DidomiNotReadyException e) {
            Log.w("Trying to create fragment when SDK is not ready; abort.");
            // Dismissing here leaves viewModel null, so the later lifecycle methods that check it
            // do nothing.
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Didomi didomi = Didomi.getInstance();
        // Unregisters this instance from the SDK singleton, pairing with the registration in
        // onCreate.
        didomi.clearPreferencesFragment(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (viewModel == null) {
            return;
        }
        // Each resume reloads the adapter with the required purposes prepared by the view model,
        // refreshes the whole list and scrolls back to the top.
        adapter.addPurposes(viewModel.preparePurposesForPresentation(getActivity(), Didomi.getInstance().getVendorRepository().getRequiredPurposes()));
        adapter.notifyDataSetChanged();
        scrollView.scrollTo(0, 0);

        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            // A vendors sheet already present under its dialog tag is pointed at this instance, so
            // its dismissal still updates vendorsLabel.
            VendorsFragment vendorsFragment = (VendorsFragment) manager.findFragmentByTag("io.didomi.dialog.VENDORS");
            if (vendorsFragment != null) {
                vendorsFragment.setOnVendorsDismissedListener(this);
            }
        }
    }

    @Override
    public void onVendorsDismissed() {
        // Re-reads the label from the view model after the vendors sheet closes.
        vendorsLabel.setText(viewModel.getVendorsViewLabel());
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Without a view model the dialog keeps no content from this fragment.
        if (viewModel == null) {
            return;
        }

        // Inflate fragment view
        View view = View.inflate(getContext(), R.layout.fragment_purposes, null);

        agreeButton = view.findViewById(R.id.button_agree);
        disagreeButton = view.findViewById(R.id.button_disagree);

        if (viewModel.shouldBeCancelable()) {
            // Prevent the user from cancelling the dialog
            setCancelable(false);
        }

        // Enabled vendors are loaded before the vendors label and button texts below are read from
        // the view model.
        viewModel.loadEnabledVendors();

        agreeDisagreeBar = view.findViewById(R.id.purposes_agree_disagree_bar);

        saveButton = view.findViewById(R.id.button_save);
        saveButton.setOnClickListener(onSaveClickListener);
        saveButton.setBackground(viewModel.getHighlightBackground());
        saveButton.setTextColor(viewModel.getHighlightTextColor());
        saveButton.setText(viewModel.getSaveButtonLabel());

        RecyclerView purposesView = view.findViewById(R.id.purposes_view);
        adapter = new PurposesAdapter(viewModel, getContext());
        adapter.setOnPurposeToggleListener(purposeToggleListener);
        // The list does not scroll by itself; scrolling happens in the enclosing NestedScrollView,
        // whose scroll events drive the bottom check.
        purposesView.setScrollContainer(false);
        purposesView.setAdapter(adapter);
        purposesView.setNestedScrollingEnabled(false);
        purposesView.setLayoutManager(
                new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        PreferencesTitleUtil.displayPreferencesTitle(view, viewModel.getTitle());

        // You allow
        TextView yourChoicesTitle = view.findViewById(R.id.purposes_section_title);
        yourChoicesTitle.setText(viewModel.getYouAllowText());

        vendorsLabel = view.findViewById(R.id.purposes_vendors_label);
        vendorsLabel.setText(viewModel.getVendorsViewLabel());

        // Purposes message
        TextView purposesMessage = view.findViewById(R.id.purposes_message);
        purposesMessage.setText(Html.fromHtml(viewModel.getPurposesMessageText()));
        purposesMessage.setMovementMethod(LinkMovementMethod.getInstance());

        setupAdditionalDataProcessing(view);

        if (viewModel.getIsLinkColorSet()) {
            purposesMessage.setLinkTextColor(viewModel.getLinkColor());
        }

        scrollView = view.findViewById(R.id.purposes_scroll_view);
        scrollView.setOnScrollChangeListener(onScrollChangeListener);
        view.findViewById(R.id.purposes_vendor_button).setOnClickListener(onVendorsClickListener);

        ImageButton dismissButton = view.findViewById(R.id.button_preferences_close);
        try {
            // The dismiss button is shown only when the view model allows it, given whether the
            // user status is complete; if the SDK is not ready it stays INVISIBLE, which keeps its
            // layout space.
            if (viewModel.shouldShowDismissButton(!Didomi.getInstance().isUserStatusPartial())) {
                dismissButton.setVisibility(View.VISIBLE);
                dismissButton.setOnClickListener(onCloseClickListener);
            } else {
                dismissButton.setVisibility(View.INVISIBLE);
            }
        } catch (DidomiNotReadyException e) {
            dismissButton.setVisibility(View.INVISIBLE);
            e.printStackTrace();
        }

        logoBottomBar = view.findViewById(R.id.logo_bottom_bar);
        // INVISIBLE rather than GONE keeps the space of the bottom logo in the layout.
        if (viewModel.getShowWhenConsentIsMissing() || viewModel.shouldHideDidomiLogo()) {
            logoBottomBar.setVisibility(View.INVISIBLE);
        } else {
            logoBottomBar.setVisibility(View.VISIBLE);
        }

        agreeButton.setOnClickListener(onAgreeClickListener);
        agreeButton.setText(viewModel.getAgreeButtonLabel());
        // The highlight background is recalculated before it is read again for the agree button;
        // the save button took its background before this call.
        viewModel.recalculateHighlightBackground();
        agreeButton.setBackground(viewModel.getHighlightBackground());
        agreeButton.setTextColor(viewModel.getHighlightTextColor());

        disagreeButton.setOnClickListener(onDisagreeClickListener);
        disagreeButton.setText(viewModel.getDisagreeButtonLabel());
        disagreeButton.setBackground(viewModel.getRegularBackground());
        disagreeButton.setTextColor(viewModel.getRegularTextColor());

        dialog.setContentView(view);

        // Hide/show buttons depending on scrolling if needed
        BottomSheetBehavior behavior = BottomSheetBehavior.from(dialog.findViewById(R.id.design_bottom_sheet));
        // The sheet opens fully expanded, cannot be hidden by dragging, and uses a fixed peek
        // height of 5000 pixels.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setHideable(false);
        behavior.setPeekHeight(5000);
        // Posted so the bottom check runs after layout; with a short list the vendors label is
        // already visible and the buttons unlock without any scroll.
        view.post(this::checkScrollToBottom);

        scrollIndicatorText = view.findViewById(R.id.scroll_indicator_text);
        scrollIndicatorText.setText(viewModel.getScrollIndicatorText());

        // Runs last, after every purposes view has been set up.
        if ((getArguments() != null) && (getArguments().getBoolean(OPEN_VENDORS, false))) {
            showVendors();
        }
    }
}
