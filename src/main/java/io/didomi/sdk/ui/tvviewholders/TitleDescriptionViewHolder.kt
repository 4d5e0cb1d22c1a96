/*
 * Inflates and binds a RecyclerView row with a title and a description. from builds the holder,
 * and bind sets both texts together, so a reused holder never keeps text from its previous item.
 */
package io.didomi.sdk.ui.tvviewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.didomi.sdk.R

class TitleDescriptionViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
    private val titleView: TextView = rootView.findViewById(R.id.read_more_title)
    private val descriptionView: TextView = rootView.findViewById(R.id.read_more_description)

    fun bind(title: String, description: String) {
        titleView.text = title
        descriptionView.text = description
    }

    companion object {
        fun from(parent: ViewGroup): TitleDescriptionViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // Passing false means the RecyclerView attaches the row itself, and the parent only
            // supplies layout parameters.
            val item = inflater.inflate(R.layout.item_tv_title_description, parent, false)
            return TitleDescriptionViewHolder(item)
        }
    }
}
