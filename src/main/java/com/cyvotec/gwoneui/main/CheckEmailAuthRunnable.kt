/*
 * Runnable that picks the step after login. When personal certification is required, an
 * unregistered user gets the email registration alert, whose callback reports
 * notRegPersonalEmailAndGotoMain, and a registered user gets the biometric personal auth view;
 * otherwise the controller proceeds to main.
 */
package com.cyvotec.gwoneui.main

import com.cyvotec.gwoneui.datastore.FidoCallbackResult
import com.cyvotec.gwoneui.datastore.NAProperties

/**
 * CheckEmailAuthRunnable - checkEmailAuth
 */
internal class CheckEmailAuthRunnable(
        private val controller: NAMainViewController
) : Runnable {
    override fun run() {
        val meCertRequiredYN = NAProperties.shared.meCertRequiredYN

        if (meCertRequiredYN) {
            if (!NAProperties.shared.userAuthYN) {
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
