/*
 * Inflates and binds a RecyclerView row that shows a section title. from creates the holder from
 * its layout, and bind overwrites the title text on each reuse.
 */
package io.didomi.sdk.ui.tvviewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.didomi.sdk.R

class SectionViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
    private val titleView: TextView = rootView.findViewById(R.id.purposes_section_title)

    fun bind(text: String) {
        titleView.text = text
    }

    companion object {
        fun from(parent: ViewGroup): SectionViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // The row is not attached here, because the RecyclerView adds the row itself during
            // layout.
            val item = inflater.inflate(R.layout.item_tv_purpose_section_title, parent, false)
            return SectionViewHolder(item)
        }
    }
}
