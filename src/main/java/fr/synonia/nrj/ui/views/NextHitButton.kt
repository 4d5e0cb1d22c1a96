package fr.synonia.nrj.ui.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import fr.synonia.nrj.R

/** The "next hit" button of the home screen, tinted with the radio's colour. */
class NextHitButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {
    init {
        setText(R.string.next_hit)
    }

    fun updateColor(color: Int) {
        backgroundTintList = ColorStateList.valueOf(color)
    }
}
