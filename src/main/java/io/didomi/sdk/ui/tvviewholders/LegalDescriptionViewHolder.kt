/*
 * Inflates and binds a RecyclerView row that shows one legal text. from builds the holder, and
 * bind replaces the text each time the holder is reused for another item.
 */
package io.didomi.sdk.ui.tvviewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.didomi.sdk.R

class LegalDescriptionViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

    private val textView: TextView = rootView.findViewById(R.id.legal_description)

    fun bind(text: String) {
        textView.text = text
    }

    companion object {
        fun from(parent: ViewGroup): LegalDescriptionViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // Passing false uses the parent only for layout parameters and leaves attaching the
            // row to the RecyclerView.
            val item = inflater.inflate(R.layout.item_tv_legal_text, parent, false)
            return LegalDescriptionViewHolder(item)
        }
    }
}
