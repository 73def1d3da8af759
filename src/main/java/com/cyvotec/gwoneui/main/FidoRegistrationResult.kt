/*
 * Handles the outcome of registering an authenticator for the main controller. In settings mode a
 * success is reported at once; otherwise the new authenticator becomes the only allowed one and
 * the controller's authenticator list, and then either a pending PC authentication is requested or
 * a login authentication starts with FidoLoginResultHandler as its callback. A failure clears the
 * pending PC flag and reports an error, except during login without required biometric
 * registration, where a confirmation popup run by FidoCancelPopupRunnable is shown.
 */
package com.cyvotec.gwoneui.main

import com.cyvotec.gwoneui.datastore.FidoCallbackResult
import com.cyvotec.gwoneui.datastore.FidoStatus
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.naonpasslib.fido.AuthenticatorInfo
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.gson.response.RespAuthenticator
import com.cyvotec.naonpasslib.fido.http.ResponseInfo

class FidoRegistrationResult (val controller: NAMainViewController, val authenticatorInfo: AuthenticatorInfo) : NAAppPassManager.NAAppPassResult {
    override fun fail(action: String, responseInfo: ResponseInfo) {
        controller.isPcAuthPending = false
        // Outside login, a failed registration always ends in an error callback.
        if (controller.fidoStatus != FidoStatus.login) {
            val completion = controller.completion
            if (completion != null) {
                completion.invoke(FidoCallbackResult.error, null)
            }
        } else if (NAProperties.shared.bioCertRegRequiredYN) {
            val completion = controller.completion
            if (completion != null) {
                completion.invoke(FidoCallbackResult.error, null)
            }
        } else {
            // Both popup buttons hold this instance so they can reach the controller's completion.
            controller.showRegistrationConfirm(
                    FidoCancelPopupRunnable(0, this),
                    FidoCancelPopupRunnable(1, this)
            )
        }
    }

    override fun success(action: String, responseInfo: ResponseInfo) {
        if (controller.fidoStatus === FidoStatus.settings) {
            val completion = controller.completion
            if (completion != null) {
                completion.invoke(FidoCallbackResult.regSuccess, null)
            }
        } else {
            // The allowed authenticators are narrowed to this one aaID before the following
            // authentication.
            val allowedAuthenticators = ArrayList<String>()
            allowedAuthenticators.add(authenticatorInfo.aaID)
            authenticatorInfo.setAllowedAuthenticators(allowedAuthenticators)
            val authenticators = ArrayList<RespAuthenticator>()
            // The controller's list is replaced, not appended to, so it holds just this keyID and
            // aaID pair.
            authenticators.add(RespAuthenticator(authenticatorInfo.getKeyID(), authenticatorInfo.getAaID()))
            controller.authenticators = authenticators

            // A pending PC authentication continues once registration is done; otherwise log in with the new authenticator.
            if (controller.isPcAuthPending) {
                writeLog(31, "PC인증>인증장치없음>본인인증>생체인증등록 완료하고 PC인증 요청")
                // The pending PC authentication is resumed with the push data stored on the
                // controller.
                val fcmPushData = controller.fcmPushData
                if (fcmPushData == null) {
                    throw NullPointerException()
                }
                controller.requestFidoPcAuth(fcmPushData)
            } else {
                controller.passManager.authentication(controller, authenticatorInfo, FidoLoginResultHandler(this))
            }
        }
    }
}
