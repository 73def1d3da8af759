/*
 * Handles the positive button of an exit dialog. A non-null Runnable replaces the default
 * behaviour. Otherwise it marks the user as logged out, turns off sharing, drops stored push data
 * and finishes every activity in the task affinity, starting from the parent activity when one
 * exists.
 */
package com.cyvotec.gwoneui.helper

import android.app.Activity
import android.content.DialogInterface
import androidx.core.app.ActivityCompat
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NAProperties

internal class ExitClickListener(private val run: Runnable?, private val activity: Activity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (run != null) {
            run.run()
        } else {
            // If the activity is already finishing, the login, sharing and push state is left
            // untouched.
            if (activity.isFinishing) {
                writeLog(31, "ExitApp  isFinishing......")
            } else {
                NAProperties.isLogin = false

                ShareDataManager.isActive = false

                val SharedPrefData = NADataStore
                SharedPrefData.fcmPushData = null

                try {
                    if (activity.parent != null) {
                        ActivityCompat.finishAffinity(activity.parent)
                    } else {
                        ActivityCompat.finishAffinity(activity)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
