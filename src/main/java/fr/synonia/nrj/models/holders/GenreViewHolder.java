/*
 * Finds the card container, name text and picture of one genre tile once at creation. It exposes
 * them as public fields for the adapter to fill.
 */
package fr.synonia.nrj.models.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.synonia.nrj.R;

/** A genre of the genre wall. */
public class GenreViewHolder extends RecyclerView.ViewHolder {
    /**
     * Typed as a plain View, so card-specific methods need a cast.
     */
    public View genreCardView;
    public TextView genreTextView;
    public ImageView genreImageView;

    public GenreViewHolder(View itemView) {
        super(itemView);
        genreCardView = itemView.findViewById(R.id.genreCardView);
        genreTextView = itemView.findViewById(R.id.genreTextView);
        genreImageView = itemView.findViewById(R.id.genreImageView);
    }
}
