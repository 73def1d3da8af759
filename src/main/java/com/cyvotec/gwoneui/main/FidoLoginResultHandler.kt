/*
 * Receives the result of the authentication that FidoRegistrationResult starts right after a new
 * authenticator registers, and turns it into a completion callback on the main controller. On
 * success it stores BIOMETRICS as the selected mode, records the authenticator's aaID as the login
 * method, and passes the server token with a SHA-256 hash of the keyID. On failure during login it
 * deletes the local data for that authenticator, then either reports an error or offers the popup
 * handled by FidoNestedCancelPopupRunnable.
 */
package com.cyvotec.gwoneui.main

import com.cyvotec.framework.FrameworkUtils
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.FidoCallbackResult
import com.cyvotec.gwoneui.datastore.FidoStatus
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.http.ResponseInfo

class FidoLoginResultHandler(val registrationResult: FidoRegistrationResult) : NAAppPassManager.NAAppPassResult {
    override fun fail(action: String, responseInfo: ResponseInfo) {
        // Any failure ends a pending PC authentication, the flag FidoRegistrationResult checks on
        // success.
        registrationResult.controller.isPcAuthPending = false
        if (registrationResult.controller.fidoStatus === FidoStatus.login) {
            // Only the authenticator just used is removed, passed as a one-element list with this
            // user and employee ID.
            registrationResult.controller.passManager.deleteLocalData(registrationResult.authenticatorInfo.userID, registrationResult.authenticatorInfo.empId, arrayListOf(registrationResult.authenticatorInfo.aaID))
            // When biometric registration is required the flow ends in an error; otherwise the
            // OK/cancel popup lets the user back out.
            if (NAProperties.shared.bioCertRegRequiredYN) {
                val completion = registrationResult.controller.completion
                if (completion != null) {
                    completion.invoke(FidoCallbackResult.error, null)
                }
            } else {
                registrationResult.controller.showRegistrationConfirm(
                        FidoNestedCancelPopupRunnable(0, this),
                        FidoNestedCancelPopupRunnable(1, this)
                )
            }
        } else {
            // Outside login, a failed authentication always ends in an error callback.
            val completion = registrationResult.controller.completion
            if (completion != null) {
                completion.invoke(FidoCallbackResult.error, null)
            }
        }
    }

    override fun success(action: String, responseInfo: ResponseInfo) {
        NAProperties.shared.fidoSelectInit = ConstDefine.FidoMode.BIOMETRICS
        NAProperties.shared.gwLoginMethod = registrationResult.controller.passManager.authenticatorInfo.getAaID()
        // The keyID is sent only as its SHA-256 hash, together with the token, under the keys
        // token and keyID that FidoResultHandler reads.
        val sha256KeyID = FrameworkUtils.sha256(registrationResult.controller.passManager.authenticatorInfo.keyID)
        val params = LinkedHashMap<String, String>()
        params["token"] = responseInfo.token
        params["keyID"] = sha256KeyID
        val completion = registrationResult.controller.completion
        if (completion != null) {
            completion.invoke(FidoCallbackResult.regSuccessAndLogin, params)
        }
    }
}
