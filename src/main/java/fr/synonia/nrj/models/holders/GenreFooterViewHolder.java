/*
 * Caches the footer row's four views, looked up once by id in the constructor. Binding code then
 * uses the public fields without calling findViewById again.
 */
package fr.synonia.nrj.models.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.synonia.nrj.R;

/** The genre wall's footer row: the mixtape menu and the "all radios" button. */
public class GenreFooterViewHolder extends RecyclerView.ViewHolder {
    public View genreMixtapeLayout;
    public TextView genreMixtapeTitle;
    public ImageView genreMixtapeButton;
    public View wallGenreAllRadiosButton;

    public GenreFooterViewHolder(View itemView) {
        super(itemView);
        // Each lookup returns null if the inflated layout lacks that id; nothing here checks for
        // it.
        genreMixtapeLayout = itemView.findViewById(R.id.genreMixtapeLayout);
        genreMixtapeTitle = itemView.findViewById(R.id.genreMixtapeTitle);
        genreMixtapeButton = itemView.findViewById(R.id.genreMixtapeButton);
        wallGenreAllRadiosButton = itemView.findViewById(R.id.wallGenreAllRadiosButton);
    }
}
