/*
 * Binds Card models to item views and reports taps through the callback given to the constructor.
 * updateCards replaces the whole list at once.
 */
package fr.synonia.nrj.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import fr.synonia.nrj.R
import fr.synonia.nrj.models.Card
import fr.synonia.nrj.utils.PicassoUtils

/** The home screen's cards: image, title and colour; a tap hands the card and its image (shared element) on. */
class AllAboutNrjAdapter(private val onCardClick: (Card, Array<Pair<View, String>>?) -> Unit) :
    RecyclerView.Adapter<AllAboutNrjAdapter.CardViewHolder>() {

    private val cards = ArrayList<Card>()

    class CardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.cardImageView)
        val title: TextView = view.findViewById(R.id.cardTitleTextView)
    }

    fun updateCards(newCards: List<Card>) {
        cards.clear()
        cards.addAll(newCards)
        // The whole list is refreshed without computing item differences, so every visible row
        // rebinds.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CardViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_card, parent, false))

    override fun getItemCount() = cards.size

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val card = cards[position]
        holder.title.text = card.title
        // Cards without a colour fall back to dark grey. A colour such as "3A7BD5" gets a "#"
        // prefix before parsing.
        holder.itemView.setBackgroundColor(if (card.color.isNullOrEmpty()) Color.DKGRAY else Color.parseColor("#" + card.color))
        if (!card.image.isNullOrEmpty()) PicassoUtils.with(holder.itemView.context).load(card.image).into(holder.image)
        else { PicassoUtils.with(holder.itemView.context).cancelRequest(holder.image); holder.image.setImageDrawable(null) }
        ViewCompat.setTransitionName(holder.image, "card_image")
        // The pair uses the transition name set just above, so the receiving screen can animate
        // the same image.
        holder.itemView.setOnClickListener { onCardClick(card, arrayOf(Pair(holder.image as View, "card_image"))) }
    }
}
