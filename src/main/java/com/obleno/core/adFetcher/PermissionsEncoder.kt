/*
 * Builds a fixed-length string with one character per entry of `permissionList`, describing the
 * host app's permission and foreground-service state. `getOblenoPermissionsString` fills every
 * slot with 'C' and then loads the app's `PackageInfo` with its requested permissions. If that
 * info is available, it asks `encodePermission` for each slot in list order. The codes are '1' for
 * granted or present, '0' for denied or absent, 'N' for the 10001 result or an unknown microphone
 * answer, and 'C' otherwise. An exception stops the loop, so earlier slots keep their codes and
 * the rest stay 'C'.
 */
package com.obleno.core.adFetcher

import android.Manifest
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.ad.core.AdSDK
import com.ad.core.utils.common.PermissionUtils
import com.obleno.common.Utils

object PermissionsEncoder {

    /**
     * Below Android Q the Play services permission name is checked; from Q on, the platform name
     * is used.
     */
    private val activityRecognitionPermission =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            "com.google.android.gms.permission.ACTIVITY_RECOGNITION"
        } else {
            "android.permission.ACTIVITY_RECOGNITION"
        }
    /**
     * Each entry's index is its position in the output string, so inserting or reordering entries
     * shifts every later character. The list has 14 entries, so the string has 14 characters.
     */
    private val permissionList = listOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.RECORD_AUDIO,
        "", // placeholder, always encoded as '1'
        Manifest.permission.WRITE_CALENDAR,
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.CAMERA,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_PHONE_STATE,
        "", // placeholder, always encoded as '1'
        activityRecognitionPermission,
        "com.obleno.foreground.service",
        "com.obleno.foreground.service.microphone"
    )

    private fun encodePermission(
        context: Context,
        packageInfo: PackageInfo,
        permission: String
    ): Char {
        when (permission) {
            "" -> return '1'

            "com.obleno.foreground.service" ->
                return if (Utils.hasAForegroundService(context)) '1' else '0'

            "com.obleno.foreground.service.microphone" ->
                return when (Utils.hasAForegroundServiceOfTypeMicrophone(context)) {
                    true -> '1'
                    false -> '0'
                    null -> 'N'
                }

            else -> {
                // Matching is a case-insensitive substring test over the requested permissions.
                // The first match decides the result, while the check itself uses the exact name.
                // A permission the app never requested falls through to 'C'.
                packageInfo.requestedPermissions.forEach {
                    if (it.lowercase().contains(permission.lowercase())) {
                        when (PermissionUtils.checkSelfPermission(context, permission)) {
                            PackageManager.PERMISSION_GRANTED -> return '1'
                            PackageManager.PERMISSION_DENIED -> return '0'
                            // This value from `PermissionUtils` is mapped to 'N'. Any other
                            // unknown result becomes 'C'.
                            10001 -> return 'N'
                            else -> return 'C'
                        }
                    }
                }

                return 'C'
            }
        }
    }

    fun getOblenoPermissionsString(): String {
        // Starting from 'C' keeps the length fixed when the context is null, the package info is
        // missing, no permissions are requested, or the lookup throws.
        val permissionsArray = CharArray(permissionList.size) { 'C' }
        AdSDK.applicationContext?.let { context ->
            try {
                val packageInfo =
                    context.packageManager.getPackageInfo(
                        context.packageName,
                        PackageManager.GET_PERMISSIONS
                    )
                packageInfo?.let {
                    // When the app requests no permissions this is null, and every slot stays 'C'.
                    if (packageInfo.requestedPermissions != null) {
                        for (i in permissionList.indices) {
                            val resultCode = encodePermission(context, packageInfo, permissionList[i])
                            permissionsArray[i] = resultCode
                        }
                    }
                }
            } catch (_: Exception) {}
        }
        return String(permissionsArray)
    }
}
