/*
 * Sets up process-wide state when the app starts. It gives the shared NAProperties instance the
 * application context and builds three folder paths in ConstDefine under the external storage
 * root, so code that reads these values depends on onCreate having run.
 */
package com.cyvotec.gwoneui

import android.app.Application
import android.os.Environment
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.helper.logDebug

class NaonGWApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val prop = NAProperties.shared
        prop.context = this

        var downloadPath = ""
        val pathFile = Environment.getExternalStorageDirectory()
        downloadPath = if (pathFile != null) pathFile.path else ""
        // Each folder is appended to the root, so a root of /sdcard gives /sdcard/NaonGW, and an
        // empty root gives /NaonGW.
        ConstDefine.downloadRoot = "$downloadPath/NaonGW"
        ConstDefine.mobileImagePath = "$downloadPath/MobileImage"
        ConstDefine.imageCacheDirectory = "$downloadPath/NaonMobile"
    }

    override fun onTerminate() {
        logDebug("---------------onTerminate")
        super.onTerminate()
    }
}
