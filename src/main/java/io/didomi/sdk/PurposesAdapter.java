/*
 * Supplies the rows of the purpose list, one per purpose in the order that
 * PurposesViewModel.preparePurposesForPresentation returns. For every row it asks the view model
 * for the title, theme color, category icon and switch state. Essential purposes show a label in
 * place of the tristate switch. Switch changes are recorded by position and, when a listener is
 * set, passed to it after the purpose is selected in the model. Tapping a row selects the purpose,
 * initializes its detail states and opens the detail screen; updatePurposeListItem redraws one row
 * after an external change.
 */
package io.didomi.sdk;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.didomi.sdk.purpose.OnPurposeToggleListener;
import io.didomi.sdk.purpose.PurposeCategory;
import io.didomi.sdk.purpose.PurposesViewModel;
import io.didomi.sdk.switchlibrary.RMTristateSwitch;

import java.util.ArrayList;
import java.util.List;

public class PurposesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnPurposeToggleListener toggleListener;
    private final List<Purpose> purposes = new ArrayList<>();
    /**
     * Latest switch state per adapter position, written by each row's switch observer.
     */
    private final SparseArray<Integer> switchStates = new SparseArray<>();

    private PurposesViewModel viewModel;

    public void setEnabledPurposes(List<Purpose> enabledPurposes) {
    }

    public void setDisabledPurposes(List<Purpose> disabledPurposes) {
    }


    public void addPurposes(List<Purpose> newPurposes) {
        // Replaces rather than appends: earlier purposes are cleared, and later changes to the
        // caller's list do not affect the adapter.
        purposes.clear();
        ArrayList<Purpose> copy = new ArrayList<>(newPurposes);
        purposes.addAll(copy);
    }

    static class PurposeViewHolder extends RecyclerView.ViewHolder {

        private final ImageView detailButton;
        private final ImageView iconView;
        private final TextView titleView;
        private final RMTristateSwitch switchView;
        private final TextView essentialText;

        /**
         * Static so it keeps no reference to a holder; everything it needs arrives from the lambda
         * created in bind.
         */
        private static void onSwitchChanged(SparseArray switchStates, int position, OnPurposeToggleListener toggleListener, PurposesViewModel viewModel, Purpose purpose, RMTristateSwitch switchButton, int state) {
            // The state is recorded even when no listener is set; selecting the purpose and
            // notifying only happen with a listener.
            switchStates.put(position, state);
            if (toggleListener != null) {
                // Selects the purpose before notifying, so a listener that reads the selected
                // purpose sees the toggled one.
                viewModel.setSelectedPurpose(purpose);
                toggleListener.onPurposeToggled(purpose, state);
            }
        }

        /**
         * Order matters: the detail sheet reads the selected purpose and its consent state from
         * the view model when it builds its view, so both are set before showing it.
         */
        private void onItemClicked(PurposesViewModel viewModel, Purpose purpose, View v) {
            viewModel.setSelectedPurpose(purpose);
            viewModel.initializeSelectedPurposeStates(purpose);
            PurposesFragment.showDetails(itemView.getContext());
        }

        PurposeViewHolder(View itemView) {
            super(itemView);
            this.detailButton = itemView.findViewById(R.id.purpose_item_detail_button);
            this.iconView = itemView.findViewById(R.id.purpose_icon);
            this.titleView = itemView.findViewById(R.id.purpose_item_title);
            this.switchView = itemView.findViewById(R.id.purpose_item_switch);
            this.essentialText = itemView.findViewById(R.id.purpose_item_essential_text);
        }

        /**
         * Bound holders are reused, so every view property is set again in each branch; otherwise
         * a recycled row could keep another purpose's icon, visibility or listener.
         */
        void bind(int position, Purpose purpose, SparseArray<Integer> switchStates, int purposeSwitchState, OnPurposeToggleListener listener, boolean shouldAddRoomForIcon, PurposesViewModel viewModel) {
            titleView.setText(viewModel.getPurposeName(purpose));

            detailButton.setColorFilter(viewModel.getThemeColor());

            // A recycled holder still carries the previous purpose's observer; removing it first
            // prevents a toggle from reporting the wrong purpose and position, and the setState
            // below runs while no observer is attached.
            switchView.removeSwitchObservers();
            switchView.setState(purposeSwitchState);
            switchView.addSwitchObserver(((switchButton, state) -> onSwitchChanged(switchStates, position, listener, viewModel, purpose, switchButton, state)));

            final PurposeCategory category = purpose.getCategory();
            String iconName = category != null ? category.getIcon() : "";
            // A purpose without a category looks up the empty name; an id of 0 means no image was
            // found.
            int iconId = viewModel.getContextHelper().getImageResourceId(iconView.getContext(), iconName);
            // Three cases: no icon space at all (GONE), space kept but no image for this category
            // (INVISIBLE, so titles stay aligned with rows that have icons), or the icon is shown.
            if (!shouldAddRoomForIcon) {
                // We should not show any icon here
                iconView.setVisibility(View.GONE);
            } else if (iconId == 0) {
                // We have been through the if earlier and know that a category icon is required.
                // However, this category doesn't have an associated icon so we can hide the icon image
                // view for this item but keep the space used for it.
                iconView.setVisibility(View.INVISIBLE);
            } else {
                // The category has an icon
                iconView.setImageResource(iconId);
                iconView.setVisibility(View.VISIBLE);
            }

            // We show either the toggle or the Essential text if the purpose is essential
            if (purpose.isEssential()) {
                // INVISIBLE rather than GONE keeps the switch's space, so the essential label and
                // the switches of other rows line up in the same column.
                switchView.setVisibility(View.INVISIBLE);
                essentialText.setVisibility(View.VISIBLE);
                essentialText.setText(viewModel.getEssentialPurposeText());
            } else {
                essentialText.setVisibility(View.INVISIBLE);
                switchView.setVisibility(View.VISIBLE);
            }

            // The listener captures this bind's purpose, so each rebind replaces it with the
            // current one.
            final View.OnClickListener onItemClickListener = (v -> onItemClicked(viewModel, purpose, v));
            itemView.setOnClickListener(onItemClickListener);
        }
    }

    public PurposesAdapter(PurposesViewModel viewModel, Context context) {
        this.viewModel = viewModel;
        // Rows are fixed at construction from the prepared list; later model changes reach the
        // list only through addPurposes or item updates.
        final List<Purpose> preparedPurposes = viewModel.preparePurposesForPresentation(context);
        addPurposes(preparedPurposes);
        setEnabledPurposes(new ArrayList<Purpose>(viewModel.getEnabledPurposes()));
        setDisabledPurposes(new ArrayList<Purpose>(viewModel.getDisabledPurposes()));
        // Stable ids let RecyclerView keep rows matched to purposes across changes; getItemId
        // supplies them.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return purposes.size();
    }

    @Override
    public long getItemId(int position) {
        // Derived from the purpose id's string hash, so the same purpose gets the same item id on
        // every call.
        return purposes.get(position).getId().hashCode();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        Purpose p = purposes.get(position);
        // The switch state is read from the view model on every bind, so a rebind shows the
        // model's value rather than the one recorded in switchStates.
        int purposeSwitchState = viewModel.getPurposeSwitchStatus(p);
        ((PurposeViewHolder) holder).bind(position, p, switchStates, purposeSwitchState, toggleListener, viewModel.getShouldAddRoomForIcon(), viewModel);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_purpose, parent, false);
        // Only PurposeViewHolder is created, which makes the cast in onBindViewHolder hold for
        // every view type.
        return new PurposeViewHolder(view);
    }

    public void setOnPurposeToggleListener(OnPurposeToggleListener listener) {
        this.toggleListener = listener;
    }

    protected void updatePurposeListItem(Purpose purpose) {
        // indexOf relies on Purpose.equals; a purpose that is not in the list gives -1.
        final int itemPosition = purposes.indexOf(purpose);
        // Passing the purpose as payload requests a partial change for just that row, which then
        // rebinds with the model's current switch state.
        notifyItemChanged(itemPosition, purpose);
    }
}
