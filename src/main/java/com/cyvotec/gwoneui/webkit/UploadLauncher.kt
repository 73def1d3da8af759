/*
 * Opens the file upload screen for a result on the host fragment, then replaces the activity
 * transition with a fade in and fade out.
 */
package com.cyvotec.gwoneui.webkit

import android.content.Intent
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.upload.NAFileUploadViewController

internal class UploadLauncher(private val host: NAWebKitView) : Runnable {
    override fun run() {
        val intent = Intent(host.requireActivity(), NAFileUploadViewController::class.java)
        // Request code FILE_UPLOAD_VIEW keeps upload results apart from download results
        // (FILE_DOWNLOAD_VIEW).
        this.host.startActivityForResult(intent, ConstDefine.RequestCode.FILE_UPLOAD_VIEW)

        // This is called after startActivityForResult so that it applies to the transition that
        // call just started.
        host.requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
}
