/*
 * Checks a runtime permission, but answers PERMISSION_NOT_APPLICABLE instead of a grant result for
 * activity recognition below Android 10.
 */
package com.ad.core.utils.common

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat

object PermissionUtils {
    /** Returned for a permission that this Android version does not have. */
    const val PERMISSION_NOT_APPLICABLE = 10001

    fun checkSelfPermission(context: Context, permission: String): Int {
        // Below Q that permission does not exist, so callers must treat 10001 apart from granted
        // and denied.
        if (permission == Manifest.permission.ACTIVITY_RECOGNITION && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return PERMISSION_NOT_APPLICABLE
        }
        return ContextCompat.checkSelfPermission(context, permission)
    }
}
