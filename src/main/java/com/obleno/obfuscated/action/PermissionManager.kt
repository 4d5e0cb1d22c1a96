package com.obleno.obfuscated.action

import android.content.Intent
import androidx.core.app.ActivityCompat
import com.ad.core.AdSDK
import com.obleno.interactivead.internal.action.PermissionActivity
import java.lang.ref.WeakReference

/**
 * Starts PermissionActivity for a request and asks for the permissions once it is on screen
 * (it sets [permissionActivity] when started).
 */
internal object PermissionManager {

    const val REQUEST_CODE = 4242

    private var pending: Pair<List<String>, PermissionActivity.PermissionListener>? = null

    var permissionActivity: PermissionActivity? = null
        set(value) {
            field = value
            val request = pending ?: return
            value?.let {
                it.listenerList.add(WeakReference(request.second))
                ActivityCompat.requestPermissions(it, request.first.toTypedArray(), REQUEST_CODE)
            }
        }

    fun request(permissions: List<String>, listener: PermissionActivity.PermissionListener) {
        pending = permissions to listener
        val context = AdSDK.applicationContext ?: return
        context.startActivity(Intent(context, PermissionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** The request of this listener is answered: the activity closes. */
    fun done(listener: PermissionActivity.PermissionListener) {
        if (pending?.second !== listener) return
        pending = null
        permissionActivity?.finish()
    }
}
