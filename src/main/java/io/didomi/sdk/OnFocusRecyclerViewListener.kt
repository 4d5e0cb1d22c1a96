package io.didomi.sdk

import android.view.View

/**
 * Told which row of a TV list took the focus.
 */
interface OnFocusRecyclerViewListener {
    fun onFocus(view: View, position: Int)
}
