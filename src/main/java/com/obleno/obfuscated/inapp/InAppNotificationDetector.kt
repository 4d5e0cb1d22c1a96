package com.obleno.obfuscated.inapp

import android.content.Intent
import com.obleno.interactivead.internal.model.InAppNotificationParams
import com.obleno.interactivead.internal.model.MethodTypeData
import com.obleno.obfuscated.generic.GenericDetector
import java.lang.ref.WeakReference

/**
 * Shows the ad's in-app notification (InAppNotificationActivity); a tap on a button is a detection
 * whose action key is the button's id.
 */
internal class InAppNotificationDetector(methodTypeData: MethodTypeData) : GenericDetector(methodTypeData) {

    val params get() = methodTypeData.params as? InAppNotificationParams

    override fun start() {
        val context = context ?: return
        shown = WeakReference(this)
        context.startActivity(
            Intent(context, InAppNotificationActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        started()
    }

    override fun stop() {
        if (shown?.get() === this) {
            shown = null
            activity?.get()?.finish()
        }
        stopped()
    }

    fun buttonTapped(buttonId: Int) {
        listener?.get()?.didDetect(this, buttonId)
    }

    companion object {
        /** The detector whose notification is on screen, and its activity. */
        internal var shown: WeakReference<InAppNotificationDetector>? = null
        internal var activity: WeakReference<InAppNotificationActivity>? = null
    }
}
