/*
 * Chooses primary and secondary text sizes, in pixels, from the activity's screen density bucket.
 * getTextSizes reads the default display's metrics, maps the dpi value to one dimen resource and
 * returns both sizes in a new TextSizes. In every branch the two sizes get the same resource.
 */
package com.cyvotec.gwoneui.helper

import android.app.Activity
import android.util.DisplayMetrics
import android.util.Log
import com.cyvotec.gwoneui.R

object DisplayUtil {
    @JvmStatic
    fun getTextSizes(activity: Activity): TextSizes {
        val size = TextSizes()
        val metricsB = DisplayMetrics()
        val windowManager = activity.windowManager
        val display = windowManager.defaultDisplay
        display.getMetrics(metricsB)
        // These 14dp defaults stay for LOW density and for any dpi value not listed below.
        var primarySize = activity.resources.getDimension(R.dimen.txtsize_14dp)
        var secondarySize = activity.resources.getDimension(R.dimen.txtsize_14dp)
        // The when matches exact dpi constants, so a 400 dpi device (DENSITY_400) is not rounded
        // to a nearby bucket and keeps the 14dp default.
        when (metricsB.densityDpi) {

            DisplayMetrics.DENSITY_LOW -> {
                Log.d("DisplayUtil", "DisplayMetrics.DENSITY_LOW : " + metricsB.densityDpi)
            }
            DisplayMetrics.DENSITY_MEDIUM -> {
                Log.d("DisplayUtil", "DisplayMetrics.DENSITY_MEDIUM : " + metricsB.densityDpi)
                // getDimension returns pixels already scaled for the current density, so a 20dp
                // size is 20 px at 160 dpi.
                primarySize = activity.resources.getDimension(R.dimen.txtsize_20dp)
                secondarySize = activity.resources.getDimension(R.dimen.txtsize_20dp)
            }
            DisplayMetrics.DENSITY_TV -> {
                Log.d("DisplayUtil", "DisplayMetrics.DENSITY_TV : " + metricsB.densityDpi)
                primarySize = activity.resources.getDimension(R.dimen.txtsize_18dp)
                secondarySize = activity.resources.getDimension(R.dimen.txtsize_18dp)
            }
            DisplayMetrics.DENSITY_HIGH -> {
                Log.d("DisplayUtil", "DisplayMetrics.DENSITY_HIGH : " + metricsB.densityDpi)
                primarySize = activity.resources.getDimension(R.dimen.txtsize_14dp)
                secondarySize = activity.resources.getDimension(R.dimen.txtsize_14dp)
            }
            DisplayMetrics.DENSITY_XHIGH -> {
                Log.d("DisplayUtil", "DisplayMetrics.DENSITY_HIGH : " + metricsB.densityDpi)
                primarySize = activity.resources.getDimension(R.dimen.txtsize_16dp)
                secondarySize = activity.resources.getDimension(R.dimen.txtsize_16dp)
            }
            // 420 dpi is grouped with XXHIGH and 560 dpi with XXXHIGH, and both groups read the
            // 18dp resource.
            DisplayMetrics.DENSITY_420,
            DisplayMetrics.DENSITY_XXHIGH -> {
                Log.d("DisplayUtil", "DisplayMetrics.DENSITY_XXHIGH : " + metricsB.densityDpi)
                primarySize = activity.resources.getDimension(R.dimen.txtsize_18dp)
                secondarySize = activity.resources.getDimension(R.dimen.txtsize_18dp)
            }
            DisplayMetrics.DENSITY_560,
            DisplayMetrics.DENSITY_XXXHIGH -> {
                Log.d("DisplayUtil", "DisplayMetrics.DENSITY_XXHIGH : " + metricsB.densityDpi)
                primarySize = activity.resources.getDimension(R.dimen.txtsize_18dp)
                secondarySize = activity.resources.getDimension(R.dimen.txtsize_18dp)
            }
        }

        size.primarySize = primarySize
        size.secondarySize = secondarySize

        return size
    }

    /**
     * Holds the two pixel sizes; both stay 0 until getTextSizes fills them.
     */
    class TextSizes {
        var primarySize: Float = 0.0f
        var secondarySize: Float = 0.0f
    }
}
