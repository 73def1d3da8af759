/*
 * Runnable that logs the call, then routes by NAProperties. If meCertRequiredYN is false, the
 * controller proceeds to main. If it is true, a user without userAuthYN sees the email
 * registration alert, which reports notRegPersonalEmailAndGotoMain on completion, and an
 * authenticated user is shown the biometric personal auth view.
 */
package com.cyvotec.gwoneui.main

import com.cyvotec.gwoneui.datastore.FidoCallbackResult
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.helper.writeLog

/**
 * RequestEmailAuthRunnable - requestEmailAuth
 */
internal class RequestEmailAuthRunnable(
        private val controller: NAMainViewController
) : Runnable {
    override fun run() {
        writeLog(31, "UILogin requestEmailAuth()")

        val settings = NAProperties.shared
        val userAuthYN = settings.userAuthYN
        val meCertRequiredYN = settings.meCertRequiredYN

        if (meCertRequiredYN) {
            if (!userAuthYN) {
                controller.showEmailRegAlert {
                    controller.completion?.invoke(FidoCallbackResult.notRegPersonalEmailAndGotoMain, null)
                }
            } else {
                controller.showBioPersonalAuthView()
            }
        } else {
            controller.proceedToMain()
        }
    }
}
