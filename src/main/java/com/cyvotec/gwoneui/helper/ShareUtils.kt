/*
 * Small Android helpers: a GPS availability check for a Context and a shortcut to this app's
 * system settings page. JvmName exposes them to Java as static methods of ShareUtils.
 */
@file:JvmName("ShareUtils")

package com.cyvotec.gwoneui.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import com.cyvotec.gwoneui.BuildConfig

/** Returns -1 if the device has no GPS, 1 if the GPS provider is enabled, 0 otherwise. */
fun isGpsEnabled(context: Context): Int {
    val pm = context.packageManager
    val packageService = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
    if (!pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
        return -1
    }
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) 1 else 0
}

/**
 * Opens the details screen for BuildConfig.APPLICATION_ID rather than the activity's own package
 * name.
 */
fun openAppSettings(activity: Activity) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:" + BuildConfig.APPLICATION_ID))
    // The settings screen starts in a new task, clears any existing activities of that task first,
    // and shows no transition animation.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
    activity.startActivity(intent)
}
