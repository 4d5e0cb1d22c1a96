/*
 * Contract for building the notice and preferences screens from a host activity, each as a dialog
 * fragment.
 */
package io.didomi.sdk.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialogFragment

interface UIProvider {
    fun createNoticeFragment(activity: AppCompatActivity): AppCompatDialogFragment

    fun createPreferencesFragment(activity: AppCompatActivity, shouldOpenVendors: Boolean): AppCompatDialogFragment
}
