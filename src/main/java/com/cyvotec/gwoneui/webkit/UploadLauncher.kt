package com.cyvotec.gwoneui.webkit

import android.content.Intent
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.upload.NAFileUploadViewController

internal class UploadLauncher(private val host: NAWebKitView) : Runnable {
    override fun run() {
        val intent = Intent(host.requireActivity(), NAFileUploadViewController::class.java)
        // Request code 60000 keeps upload results apart from download results (60001).
        this.host.startActivityForResult(intent, 60000)

        // Called after startActivity so the fade applies to this transition.
        host.requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
}
