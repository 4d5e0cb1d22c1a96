/*
 * Shows MediaItem metadata as song rows. Cover names are resolved to urls by
 * BaseApplication.getSongPicsUrl and loaded with Picasso.
 */
package fr.synonia.nrj.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fr.synonia.nrj.BaseApplication
import fr.synonia.nrj.R
import fr.synonia.nrj.models.MediaItem
import fr.synonia.nrj.utils.PicassoUtils

/** The upcoming songs of the home screen: cover, title and artist. It keeps its own copy of the list. */
class ListeningAdapter(items: ArrayList<MediaItem>) : RecyclerView.Adapter<ListeningAdapter.SongViewHolder>() {

    /**
     * The copy keeps later changes to the caller's list out of the adapter until updateList is
     * called.
     */
    private val items = ArrayList(items)

    class SongViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.listeningCoverImageView)
        val title: TextView = view.findViewById(R.id.listeningTitleItemTextView)
        val artist: TextView = view.findViewById(R.id.listeningArtistTextView)
    }

    fun updateList(newItems: List<MediaItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SongViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_listening, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: SongViewHolder, position: Int) {
        val metadata = items[position].metadata
        holder.title.text = metadata.title
        holder.artist.text = metadata.artistName
        // A null or empty cover gives null, a value starting with "http" is kept as it is, and a
        // bare name such as "a.jpg" is appended to the covers' base url.
        val cover = BaseApplication.getSongPicsUrl(metadata.coverImage)
        if (cover != null) PicassoUtils.with(holder.itemView.context).load(cover).placeholder(R.drawable.placeholder_radio).into(holder.cover)
        else { PicassoUtils.with(holder.itemView.context).cancelRequest(holder.cover); holder.cover.setImageResource(R.drawable.placeholder_radio) }
    }
}
