/*
 * Displays a grid of genres framed by a header row and a footer row, with one adapter position per
 * row. getItemCount adds two slots around the genre list, getItemViewType marks the first slot as
 * header and the last as footer, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills each holder by its class, reading labels, colors and mixtape settings
 * from BaseApplication.getInfos(). Clicks are wired at bind time to the listener given through
 * setListener and are reported with adapter positions, which getItem shifts back by one to index
 * the genre list.
 */
package fr.synonia.nrj.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import fr.synonia.nrj.BaseApplication;
import fr.synonia.nrj.R;
import fr.synonia.nrj.models.AppInfos;
import fr.synonia.nrj.models.Genre;
import fr.synonia.nrj.models.holders.GenreFooterViewHolder;
import fr.synonia.nrj.models.holders.GenreHeaderViewHolder;
import fr.synonia.nrj.models.holders.GenreViewHolder;
import fr.synonia.nrj.utils.PicassoUtils;

public class WallGenreAdapter extends RecyclerArrayAdapter<Genre, RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Null until setListener is called; while it is null, binding attaches no click handlers, so
     * rows bound earlier stay unclickable until they are bound again.
     */
    private OnItemClick listener;

    /**
     * Gestion des Listeners
     */
    public interface OnItemClick {
        /**
         * Receives the genre row's root view and its adapter position, which is one more than the
         * genre's index in the list.
         */
        void OnItemClickListener(View view, int position);
        /**
         * Receives the footer's root view and the footer position, which is list size plus one.
         */
        void OnAllRadioButtonClickListener(View view, int position);
        void OnMixtapeButtonClickListener();
    }

    public WallGenreAdapter(Context context) {
        this.context = context;
    }

    /**
     * onClick sur la Carte du Genre
     * @param viewHolder
     * @param position
     * @param view
     */
    private void onGenreCardClicked(RecyclerView.ViewHolder viewHolder, int position, View view) {
        // Reports the holder's root view rather than the tapped view, so the card and the text
        // hand the listener the same arguments.
        listener.OnItemClickListener(viewHolder.itemView, position);
    }

    /**
     * onClick sur le texte du Genre
     * @param viewHolder
     * @param position
     * @param view
     */
    private void onGenreTextClicked(RecyclerView.ViewHolder viewHolder, int position, View view) {
        listener.OnItemClickListener(viewHolder.itemView, position);
    }

    private void onMixtapeButtonClicked(View view) {
        listener.OnMixtapeButtonClickListener();
    }

    private void onAllRadioButtonClicked(RecyclerView.ViewHolder viewHolder, int position, View view) {
        listener.OnAllRadioButtonClickListener(viewHolder.itemView, position);
    }

    @Override
    public int getItemCount() {
        // header + genres + footer
        return items.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is tested first, so it is the header even when the list is empty; the values
        // 0, 1 and 2 must match the branches in onCreateViewHolder.
        if (position == 0) {
            return 0;
        } else if (position == getItemCount() - 1) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Dispatches on the holder's class rather than on the view type, so each branch relies on
     * onCreateViewHolder having built the holder that matches the position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Header
        if (viewHolder instanceof GenreHeaderViewHolder) {
            GenreHeaderViewHolder genreHeaderViewHolder = (GenreHeaderViewHolder) viewHolder;
            // When the infos or the label is missing, the title keeps whatever text its layout or
            // a previous bind gave it.
            if (BaseApplication.getInfos() != null && BaseApplication.getInfos().getGenreSelectionLabel() != null) {
                genreHeaderViewHolder.wallGenreTitle.setText(BaseApplication.getInfos().getGenreSelectionLabel());
            }
            // Genres
        } else if (viewHolder instanceof GenreViewHolder) {

            // Only reached for positions 1 to item count minus 2, which getItem maps to list
            // indexes 0 and up.
            Genre genre = getItem(position);

                // Click
            GenreViewHolder genreViewHolder = (GenreViewHolder) viewHolder;
            if (listener != null) {

                // The lambdas capture the position and holder at bind time; the position handed on
                // is the adapter position, not the list index.
                genreViewHolder.genreCardView.setOnClickListener(view -> WallGenreAdapter.this.onGenreCardClicked(viewHolder, position, view));
                genreViewHolder.genreTextView.setOnClickListener(view -> WallGenreAdapter.this.onGenreTextClicked(viewHolder, position, view));
            }

            // Name
            if (!TextUtils.isEmpty(genre.getName())) {
                genreViewHolder.genreTextView.setText(genre.getName());
            } else {
                // Cleared explicitly because holders are recycled and would otherwise keep the
                // previous genre's name.
                genreViewHolder.genreTextView.setText("");
            }

            // Color
            if (!TextUtils.isEmpty(genre.getColor())) {
                // The stored color has no leading hash, so a value such as FF0000 becomes #FF0000;
                // Color.parseColor throws IllegalArgumentException on a value it cannot parse.
                genreViewHolder.genreTextView.setTextColor(Color.parseColor("#" + genre.getColor()));
            } else {
                genreViewHolder.genreTextView.setTextColor(Color.WHITE);
            }

            // Image
            if (!TextUtils.isEmpty(genre.getImage())) {
                PicassoUtils.with(context).load(genre.getImage()).into(genreViewHolder.genreImageView);
            } else {
                // Loading a null path and then clearing the drawable leaves no earlier genre image
                // in a recycled view.
                PicassoUtils.with(context).load((String) null).into(genreViewHolder.genreImageView);
                genreViewHolder.genreImageView.setImageDrawable(null);
            }

            // Footer
        } else if (viewHolder instanceof GenreFooterViewHolder) {
            GenreFooterViewHolder genreFooterViewHolder = (GenreFooterViewHolder) viewHolder;

            // Hidden first so a recycled footer starts blank; either the title block or the image
            // block below can make it visible again.
            genreFooterViewHolder.genreMixtapeLayout.setVisibility(View.GONE);

            // Mixtape Menu
            AppInfos appInfos = BaseApplication.getInfos();
            // The title shows only when the label is non-null and the mixtape menu is enabled; an
            // empty label shows the title with its existing text.
            if (appInfos != null && appInfos.getMixtapeLabel() != null && appInfos.hasMixtapeMenu()) {
                genreFooterViewHolder.genreMixtapeLayout.setVisibility(View.VISIBLE);
                genreFooterViewHolder.genreMixtapeTitle.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(appInfos.getMixtapeLabel())) {
                    genreFooterViewHolder.genreMixtapeTitle.setText(appInfos.getMixtapeLabel());
                }

                if (!TextUtils.isEmpty(appInfos.getMixtapeLabelColor())) {
                    genreFooterViewHolder.genreMixtapeTitle.setTextColor(Color.parseColor("#" + appInfos.getMixtapeLabelColor()));
                } else {
                    genreFooterViewHolder.genreMixtapeTitle.setTextColor(Color.WHITE);
                }
            } else {
                genreFooterViewHolder.genreMixtapeTitle.setVisibility(View.GONE);
            }

            // Mixtape Image
            if (appInfos != null && !TextUtils.isEmpty(appInfos.getMixtapeImageUrl()) && appInfos.hasMixtapeMenu()) {
                genreFooterViewHolder.genreMixtapeLayout.setVisibility(View.VISIBLE);
                genreFooterViewHolder.genreMixtapeButton.setVisibility(View.VISIBLE);
                PicassoUtils.with(context).load(appInfos.getMixtapeImageUrl()).into(genreFooterViewHolder.genreMixtapeButton);
            } else {
                genreFooterViewHolder.genreMixtapeButton.setVisibility(View.GONE);
            }

            // Click Mixtape
            if (listener != null) {
                genreFooterViewHolder.genreMixtapeLayout.setOnClickListener(view -> WallGenreAdapter.this.onMixtapeButtonClicked(view));
            }

            // Click All Radios
            if (listener != null) {
                // Passes the footer's own position, the last one in the adapter.
                genreFooterViewHolder.wallGenreAllRadiosButton.setOnClickListener(view -> WallGenreAdapter.this.onAllRadioButtonClicked(viewHolder, position, view));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types come from getItemViewType: 2 for a genre, 0 for the header, 1 for the footer.
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.griditem_genre, parent, false);
            return new GenreViewHolder(view);
        } else if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.griditem_genre_header, parent, false);
            return new GenreHeaderViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.griditem_genre_footer, parent, false);
            return new GenreFooterViewHolder(view);
        }

        return null;
    }

    /**
     * Gestion du Click
     * @param listener
     */
    public void setListener(OnItemClick listener) {
        this.listener = listener;
    }


    /**
     * Operations Items
     * @param position
     * @return
     */
    @Override
    public Genre getItem(int position) {
        // Shifts by one for the header, so adapter position 1 returns list index 0; the header and
        // footer positions fall outside the list and are not valid here.
        return items.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // The id is the adapter position itself, so header, genres and footer get ids 0 to list
        // size plus one.
        return position;
    }
}
