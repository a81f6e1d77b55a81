/*
 * Checks and requests one runtime permission at a time. Every request uses code 1001, so the
 * result reaches the activity's permission callback with that code.
 */
package com.aldatix.libraries.core.permissions

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** Runtime permission checks and requests. */
object PermissionsHelper {
    private const val REQUEST_CODE = 1001

    fun isPermissionGranted(activity: Activity, permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    fun askPermissionsFor(activity: Activity, permission: String) {
        ActivityCompat.requestPermissions(activity, arrayOf(permission), REQUEST_CODE)
    }
}
