/*
 * Inflates and binds a RecyclerView row that shows one message from the item_tv_text_medium
 * layout. It reads the same purposes_message id as TextViewHolderSmall, so both layouts must
 * define that id.
 */
package io.didomi.sdk.ui.tvviewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.didomi.sdk.R

class TextViewHolderMedium(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
    private val messageView: TextView = rootView.findViewById(R.id.purposes_message)

    fun bind(text: String) {
        messageView.text = text
    }

    companion object {
        fun from(parent: ViewGroup): TextViewHolderMedium {
            val inflater = LayoutInflater.from(parent.context)
            val item = inflater.inflate(R.layout.item_tv_text_medium, parent, false)
            // bind must run after from, because the holder starts with whatever text the layout
            // defines.
            return TextViewHolderMedium(item)
        }
    }
}
