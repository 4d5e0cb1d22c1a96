/*
 * Binds a list owned by the caller to rows of favorites and never changes that list itself.
 * Changes made in the callbacks show only after the caller updates the list and notifies the
 * adapter.
 */
package fr.synonia.nrj.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fr.synonia.nrj.BaseApplication
import fr.synonia.nrj.R
import fr.synonia.nrj.models.Favorite
import fr.synonia.nrj.utils.PicassoUtils

/** The favorite radios: logo and name; a tap on the row plays it, the heart asks to remove it. */
class FavoritesAdapter(
    private val favorites: ArrayList<Favorite>,
    private val onPlay: (Favorite) -> Unit,
    private val onToggleFavorite: (Favorite) -> Unit
) : RecyclerView.Adapter<FavoritesAdapter.FavoriteViewHolder>() {

    class FavoriteViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val logo: ImageView = view.findViewById(R.id.favoriteLogoImageView)
        val name: TextView = view.findViewById(R.id.favoriteNameTextView)
        val toggle: ImageButton = view.findViewById(R.id.favoriteToggleButton)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        FavoriteViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_favorite, parent, false))

    override fun getItemCount() = favorites.size

    override fun onBindViewHolder(holder: FavoriteViewHolder, position: Int) {
        val favorite = favorites[position]
        holder.name.text = favorite.webradio.name
        // getRadioPicsurl turns the logo file name into a full url; a null logo yields the base
        // url alone. The placeholder shows while the image loads.
        PicassoUtils.with(holder.itemView.context).load(BaseApplication.getRadioPicsurl(favorite.webradio.logo))
            .placeholder(R.drawable.placeholder_radio).into(holder.logo)
        // Each listener captures the favorite bound here, so a recycled row reports the item it
        // currently shows.
        holder.itemView.setOnClickListener { onPlay(favorite) }
        holder.toggle.setOnClickListener { onToggleFavorite(favorite) }
    }
}
