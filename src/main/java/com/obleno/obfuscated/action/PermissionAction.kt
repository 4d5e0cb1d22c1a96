/*
 * Requests the ad's permissions through PermissionManager. When PermissionActivity returns the
 * result, it tracks START if every permission was granted and ERROR otherwise, then closes the
 * activity and finishes.
 */
package com.obleno.obfuscated.action

import android.content.pm.PackageManager
import com.obleno.interactivead.internal.action.PermissionActivity
import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.interactivead.internal.model.PermissionParams
import com.obleno.obfuscated.tracking.TrackingEvent

/** Asks the user for the ad's runtime permissions through PermissionActivity. */
internal class PermissionAction(data: ActionTypeData) : BaseAction(data), PermissionActivity.PermissionListener {
    override fun start() {
        val permissions = (actionTypeData.params as? PermissionParams)?.list
        // A null or empty list finishes at once without tracking anything.
        if (permissions.isNullOrEmpty()) return finished()
        PermissionManager.request(permissions, this)
    }

    override fun onRequestResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Results of other requests are ignored, and the action stays open.
        if (requestCode != PermissionManager.REQUEST_CODE) return
        // An empty result, as from a cancelled request, counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        track(if (granted) TrackingEvent.START else TrackingEvent.ERROR)
        PermissionManager.done(this)
        finished()
    }
}
