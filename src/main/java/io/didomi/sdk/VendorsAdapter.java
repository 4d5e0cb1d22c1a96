package io.didomi.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.didomi.sdk.switchlibrary.RMTristateSwitch;
import io.didomi.sdk.vendors.VendorsViewModel;

/**
 * Rows come from viewModel.getAllRequiredVendors(), and that list must keep the same order between
 * calls for positions to match rows.
 */
class VendorsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Bitmap tagBitmap;
    private Bitmap spacerBitmap;
    private VendorsViewModel viewModel;
    private VendorItemListener listener;

    VendorsAdapter(Context context, VendorsViewModel viewModel) {
        this.viewModel = viewModel;
        // Both bitmaps are built once here and shared by every row's title.
        this.tagBitmap = createTagBitmap(context);
        this.spacerBitmap = createSpacerBitmap(context);
        // Stable ids come from Vendor.hashCode(), so that value must stay the same for a vendor
        // while the list is shown.
        setHasStableIds(true);
    }

    /**
     * Converts the IAB tag layout resource into a bitmap
     *
     * @param context this will be used to create the layout
     * @return a Bitmap object that contains the image to display
     */
    @NonNull
    private Bitmap createTagBitmap(Context context) {
        FrameLayout parent = new FrameLayout(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View iabTagView = inflater.inflate(R.layout.iab_tag_view, parent, true);

        // The next line is necessary to ensure the layout is measured and drawn correctly
        iabTagView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iabTagView.layout(iabTagView.getLeft(), iabTagView.getTop(), iabTagView.getRight(), iabTagView.getBottom());

        int tagWidth = iabTagView.getMeasuredWidth();
        int tagHeight = iabTagView.getMeasuredHeight();
        // The tag view is rendered into a bitmap at its measured size, so it can sit inline in the
        // title text.
        Bitmap bitmap = Bitmap.createBitmap(tagWidth, tagHeight, Bitmap.Config.ARGB_4444);
        iabTagView.draw(new Canvas(bitmap));

        return bitmap;
    }

    /**
     * Creates the spacer bitmap between the vendor's name and the tag
     *
     * @param context this will be used to get the resources
     * @return a bitmap of transparent color
     */
    private Bitmap createSpacerBitmap(Context context) {
        Resources resources = context.getResources();
        int spacing = resources.getDimensionPixelOffset(R.dimen.didomi_iab_tag_spacing);
        // The spacer is a spacing-wide, one-pixel-high bitmap that only adds horizontal gap. A
        // spacing of 8 px gives an 8 x 1 bitmap.
        return Bitmap.createBitmap(spacing, 1, Bitmap.Config.ARGB_4444);
    }

    /**
     * The vendor must be in getAllRequiredVendors() for indexOf to give the position of its row.
     */
    void notifyVendorChanged(Vendor vendor) {
        int position = viewModel.getAllRequiredVendors().indexOf(vendor);
        notifyItemChanged(position);
    }

    public void setItemListener(VendorItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return viewModel.getAllRequiredVendors().size();
    }

    @Override
    public long getItemId(int position) {
        Vendor vendor = viewModel.getAllRequiredVendors().get(position);
        return vendor.hashCode();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Vendor vendor = viewModel.getAllRequiredVendors().get(position);
        int status = viewModel.getVendorSwitchStatus(vendor);
        VendorViewHolder vendorHolder = (VendorViewHolder) holder;
        // Only the row at position 0 gets the extra top margin.
        vendorHolder.bind(position == 0, vendor, listener, viewModel, status);
        vendorHolder.indicatorView.setImageDrawable(vendorHolder.getTintedDrawable(R.drawable.ic_right, viewModel.getThemeColor()));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_vendor, parent, false);
        return new VendorViewHolder(view);
    }

    interface VendorItemListener {
        void onVendorItemSelected();

        void onVendorSwitchChanged(Vendor vendor, @RMTristateSwitch.RMTristateSwitchState int state);
    }

    class VendorViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final RMTristateSwitch switchView;
        private final ImageView indicatorView;

        VendorViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.vendor_item_title);
            switchView = itemView.findViewById(R.id.vendor_item_switch);
            indicatorView = itemView.findViewById(R.id.vendor_item_detail_indicator);
        }

        /**
         * Change the color of a {@link Drawable} and returns it.
         * @param drawableId the ID of the {@link Drawable} to change
         * @param tintColor the color to apply to the {@link Drawable}
         * @return the resulting {@link Drawable}
         */
        private Drawable getTintedDrawable(@DrawableRes int drawableId, @ColorInt int tintColor) {
            Drawable drawable = indicatorView.getResources().getDrawable(drawableId);
            drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

            return drawable;
        }

        private void notifySwitchChanged(VendorItemListener listener,
                                         Vendor vendor,
                                         VendorsViewModel viewModel,
                                         RMTristateSwitch s,
                                         @RMTristateSwitch.RMTristateSwitchState int state) {
            // With no listener, the toggle is not reported to the view model either.
            if (listener != null) {
                listener.onVendorSwitchChanged(vendor, state);
                viewModel.onVendorSwitchWasToggled();
            }
        }

        /**
         * It is happening when the user click on the vendor item
         *
         * @param viewModel the corresponding {@link VendorsViewModel}
         * @param vendor    the corresponding {@link Vendor}
         * @param listener  the {@link VendorItemListener} of this vendor
         * @param view      the clicked {@link View}
         */
        private void onItemClicked(VendorsViewModel viewModel, Vendor vendor, VendorItemListener listener, View view) {
            // The selected vendor and its states are set before the listener opens the detail
            // sheet, which reads them.
            viewModel.setSelectedVendor(vendor);
            viewModel.initializeSelectedVendorStates(vendor);
            // Listener
            if (listener != null) {
                listener.onVendorItemSelected();
            }
        }

        void bind(boolean isFirst,
                  Vendor vendor,
                  VendorItemListener listener,
                  VendorsViewModel viewModel,
                  @RMTristateSwitch.RMTristateSwitchState int consentState) {
            // Some vertical spacing for the first item
            RecyclerView.LayoutParams vendorItemLayout = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // Holders are recycled, so the margin is set back to 0 for every row except the first.
            if (isFirst) {
                vendorItemLayout.topMargin = itemView.getResources().getDimensionPixelOffset(R.dimen.didomi_additional_vendors_margin);
            } else {
                vendorItemLayout.topMargin = 0;
            }
            // Set the new margin
            itemView.setLayoutParams(vendorItemLayout);

            // Update textview with vendor name and IAB tag if needed
            titleView.setText(viewModel.getVendorNameWithTag(titleView.getContext(), vendor, spacerBitmap, tagBitmap));

            // Reset switch
            switchView.removeSwitchObservers();
            // Observers are cleared before this check because a recycled holder still carries the
            // previous vendor's observer. The new observer is added only after setState.
            if (viewModel.shouldHandleState(vendor)) {
                switchView.setVisibility(View.VISIBLE);
                switchView.setState(consentState);
                switchView.addSwitchObserver((s, state) -> notifySwitchChanged(listener, vendor, viewModel, s, state));
            } else {
                switchView.setVisibility(View.GONE);
            }

            // Open detail fragment on click on title or detail icon
            View.OnClickListener onClickListener = v -> onItemClicked(viewModel, vendor, listener, v);
            titleView.setOnClickListener(onClickListener);
            indicatorView.setOnClickListener(onClickListener);
        }
    }
}
