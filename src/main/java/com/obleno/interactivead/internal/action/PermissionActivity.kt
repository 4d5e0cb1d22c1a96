/*
 * Hosts runtime permission requests in a full-screen activity with no title bar, and publishes
 * itself to PermissionManager while it is started. This class sets
 * PermissionManager.permissionActivity in onStart and clears it in onStop and in finish.
 * Permission results are relayed to each listener in listenerList whose target is still reachable.
 */
package com.obleno.interactivead.internal.action

import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.obleno.obfuscated.action.PermissionManager
import java.lang.ref.WeakReference

internal class PermissionActivity : AppCompatActivity() {

    /**
     * Listeners are weakly held; entries whose targets were collected stay in the list and are
     * skipped on dispatch.
     */
    internal var listenerList = mutableListOf<WeakReference<PermissionListener>>()

    override fun finish() {
        // Cleared here as well as in onStop, so PermissionManager drops this activity as soon as
        // it starts finishing, before onStop runs.
        PermissionManager.permissionActivity = null
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any content is set, since a window feature cannot be requested after
        // that.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        //Remove notification bar
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray
    ) {
        // No filtering by requestCode happens here, so a listener also receives results for
        // requests it did not make.
        listenerList.forEach { listener ->
            listener.get()?.onRequestResult(requestCode, permissions, grantResults)
        }
    }

    override fun onStart() {
        super.onStart()

        PermissionManager.permissionActivity = this
    }

    override fun onStop() {
        super.onStop()

        PermissionManager.permissionActivity = null
    }

    interface PermissionListener {
        fun onRequestResult(requestCode: Int,
                            permissions: Array<out String>,
                            grantResults: IntArray)
    }
}
