/*
 * Keeps the header title view, found once when the row is created, so binding reuses it without
 * another lookup.
 */
package fr.synonia.nrj.models.holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.synonia.nrj.R;

/** The genre wall's header row. */
public class GenreHeaderViewHolder extends RecyclerView.ViewHolder {
    public TextView wallGenreTitle;

    public GenreHeaderViewHolder(View itemView) {
        super(itemView);
        wallGenreTitle = itemView.findViewById(R.id.wallGenreTitle);
    }
}
