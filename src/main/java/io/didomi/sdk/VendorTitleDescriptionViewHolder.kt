package io.didomi.sdk

import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The vendor's name and privacy text at the top of the TV vendor detail.
 */
class VendorTitleDescriptionViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

    private val titleView: TextView = rootView.findViewById(R.id.read_more_title)
    private val descriptionView: TextView = rootView.findViewById(R.id.read_more_description)

    fun bind(title: String, description: String) {
        titleView.text = title
        descriptionView.text = description
    }

    companion object {
        fun from(parent: ViewGroup): VendorTitleDescriptionViewHolder =
            VendorTitleDescriptionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tv_title_description, parent, false))
    }
}
