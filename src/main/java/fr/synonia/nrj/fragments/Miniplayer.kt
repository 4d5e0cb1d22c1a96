package fr.synonia.nrj.fragments

import android.content.Context

/** A screen that says whether the mini player is shown under it. */
interface Miniplayer {
    fun implementsMiniplayer(context: Context): Boolean
}
