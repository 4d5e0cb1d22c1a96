/*
 * Inflates and binds a RecyclerView row that shows one message from the item_tv_text_small layout.
 * It reads the same purposes_message id as TextViewHolderMedium, so both layouts must define that
 * id.
 */
package io.didomi.sdk.ui.tvviewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.didomi.sdk.R

class TextViewHolderSmall(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
    private val messageView: TextView = rootView.findViewById(R.id.purposes_message)

    fun bind(text: String) {
        messageView.text = text
    }

    companion object {
        fun from(parent: ViewGroup): TextViewHolderSmall {
            val inflater = LayoutInflater.from(parent.context)
            // Passing false means the RecyclerView attaches the row itself, and the parent only
            // supplies layout parameters.
            val item = inflater.inflate(R.layout.item_tv_text_small, parent, false)
            return TextViewHolderSmall(item)
        }
    }
}
