package fr.synonia.nrj.ui.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import fr.synonia.nrj.R

/** The button that opens the reaction page of the song on air, tinted with the radio's colour. */
class ReactButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {
    init {
        setText(R.string.react)
    }

    fun updateColor(color: Int) {
        backgroundTintList = ColorStateList.valueOf(color)
    }
}
