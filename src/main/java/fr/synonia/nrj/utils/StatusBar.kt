package fr.synonia.nrj.utils

import android.content.Context

/** The height of the system status bar, in pixels (0 when the system has none). */
fun Context.getStatusBarHeight(): Int {
    val id = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (id > 0) resources.getDimensionPixelSize(id) else 0
}
