/*
 * Inflates and binds a RecyclerView row that shows a title in the app_title view. from creates the
 * holder from its layout, and bind replaces the title on each reuse.
 */
package io.didomi.sdk.ui.tvviewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.didomi.sdk.R

class TitleViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
    private val titleView: TextView = rootView.findViewById(R.id.app_title)

    fun bind(text: String) {
        titleView.text = text
    }

    companion object {
        fun from(parent: ViewGroup): TitleViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val item = inflater.inflate(R.layout.item_tv_purpose_title, parent, false)
            return TitleViewHolder(item)
        }
    }
}
