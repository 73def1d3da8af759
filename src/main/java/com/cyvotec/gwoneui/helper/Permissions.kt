/*
 * Runtime permission helpers that check a fixed set of permissions and return true when the API
 * level is below 23 or every permission in the set is granted. When a request helper finds the
 * first missing permission, it asks for its whole set and returns false. The user's answer then
 * arrives later through the activity's or the fragment's permission callback, under the request
 * code that helper used. checkAllPermissions only checks and never prompts.
 * isBackgroundRestrictionOff reports whether this app is subject to background data restriction.
 */
package com.cyvotec.gwoneui.helper

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.cyvotec.gwoneui.datastore.ConstDefine

/* CALL PHONE 권한  확인 */
fun requestCallPermission(activity: Activity?): Boolean {
    if (!isRuntimePermissionSupported()) return true
    val permissions = arrayOf(
        Manifest.permission.CALL_PHONE
    )

    // The loop stops at the first missing permission and returns false right after the request, so
    // false means "asked, answer pending" rather than "denied". activity must be non-null, because
    // the `!!` throws otherwise.
    for (permission in permissions) {
        if (ActivityCompat.checkSelfPermission(
                activity!!,
                permission
            ) != PackageManager.PERMISSION_GRANTED) {

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(
                activity,
                permissions,
                9999
            )
            return false
        }
    }
    return true
}

/**
 * Call, camera/storage and storage requests all use code 9999, so a result callback cannot tell
 * them apart by the request code alone.
 */
fun requestCameraStoragePermission(activity: Activity): Boolean {
    if (!isRuntimePermissionSupported()) return true

    val permissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    for (permission in permissions) {
        if (ActivityCompat.checkSelfPermission(
                activity,
                permission
            ) != PackageManager.PERMISSION_GRANTED) {

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(
                activity,
                permissions,
                9999
            )
            return false
        }
    }
    return true
}

/**
 * Returns false as soon as any one of the five permissions is missing. It never shows a prompt, so
 * the caller decides whether to ask.
 */
fun checkAllPermissions(activity: Activity): Boolean {
    // Don't check runtime permission for API lower that 23(Android 6.0)
    if (!isRuntimePermissionSupported()) return true

    val permissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.CAMERA
    )

    for (permission in permissions) {
        if (ContextCompat.checkSelfPermission(
                activity,
                permission
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
    }

    return true
}

/**
 * M is API level 23. Below it, permissions are granted at install time, so each helper treats them
 * as already granted.
 */
private fun isRuntimePermissionSupported(): Boolean =
    Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M

fun isBackgroundRestrictionOff(activity: Activity): Boolean {
    // restrictBackgroundStatus does not exist before API 24 (N), so older devices are reported as
    // unrestricted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        return true // no background restriction in older versions
    }

    val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Only ENABLED, where background data is restricted and this app is not exempted, gives false.
    // DISABLED, WHITELISTED and any unrecognized status all give true.
    when (connectivityManager.restrictBackgroundStatus) {
        ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED -> {
            Log.d("PermissionsCheck", "ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED")
            return true
        }
        ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED -> {
            Log.d("PermissionsCheck", "ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED")
            return true
        }
        ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> {
            Log.d("PermissionsCheck", "ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED")
            return false
        }
        else -> {
            return true
        }
    }
}

/**
 * ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION 권한  확인
 */
fun requestLocationPermission(activity: Activity): Boolean {
    // The location request uses code LOCATION_PERMISSION, which is distinct from the other
    // requests.
    if (!isRuntimePermissionSupported()) return true
    val permissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    // Location requests use their own code, LOCATION_PERMISSION, so the callback can tell them
    // apart from the 9999 requests.
    for (permission in permissions) {
        if (ActivityCompat.checkSelfPermission(
                activity,
                permission
            ) != PackageManager.PERMISSION_GRANTED) {

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(
                activity,
                permissions,
                ConstDefine.RequestCode.LOCATION_PERMISSION
            )
            return false
        }
    }
    return true
}

/**
 * The check uses activity, which must be non-null. The request goes through
 * fragment.requestPermissions, so the answer reaches the fragment's callback with code 9000, not
 * the activity's.
 */
fun requestPermissionsFromFragment(activity: Activity?, fragment: Fragment): Boolean {
    if (!isRuntimePermissionSupported()) return true

    val permissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.CAMERA
    )

    for (permission in permissions) {
        if (ContextCompat.checkSelfPermission(
                activity!!,
                permission
            ) != PackageManager.PERMISSION_GRANTED) {
            // If any permission isn't allowed, request again.

            fragment.
                requestPermissions(
                permissions,
                9000
            )
            return false
        }
    }
    return true
}

fun requestStoragePermission(activity: Activity?): Boolean {
    // Don't check runtime permission for API lower that 23(Android 6.0)
    if (!isRuntimePermissionSupported()) return true

    val permissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    // Only WRITE_EXTERNAL_STORAGE decides the result: if only the read permission is missing, this
    // returns true. When write is missing, read and write are requested together.
    if (ContextCompat.checkSelfPermission(
            activity!!,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {

        // Permission is not granted. therefore, request
        ActivityCompat.requestPermissions(
            activity,
            permissions, 9999)
        return false
    }

    return true
}
