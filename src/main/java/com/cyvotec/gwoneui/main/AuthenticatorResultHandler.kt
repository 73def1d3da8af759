/*
 * Handles the result of the authenticator-list request made from the login screen. On success it
 * stores the returned authenticators on NAMainViewManager.parantVC and copies their aaID values
 * into the owner LoginFragment. It then either continues authentication with the saved login
 * method, or clears the saved login state and returns to the login layout. On failure it returns
 * to the login layout and shows a server error message.
 */
package com.cyvotec.gwoneui.main

import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.LoginMainViewType
import com.cyvotec.gwoneui.datastore.LoginMethodType
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.gson.response.RespAuthenticator
import com.cyvotec.naonpasslib.fido.http.ResponseInfo

/**
 * 인증 단말 목록 결과 처리 핸들러
 */
class AuthenticatorResultHandler(
        private val owner: LoginFragment
) : NAAppPassManager.NAAppPassAuthenticatorResult {

    /**
     * Branches on the collected aaIDs. If any exist and include the saved gwLoginMethod,
     * authentication continues. Otherwise the saved password and autologin are cleared and the
     * FIDO mode is lowered.
     */
    override fun success(aaId: String, authenticator: List<RespAuthenticator>, serverAAID: List<String>) {
        NAMainViewManager.instance.hideProgressBar()

        NAMainViewManager.parantVC.authenticators = authenticator
        val loginMethod = NAProperties.shared.gwLoginMethod

        // 인증 단말 목록
        val authenticatorIds = ArrayList<String>()
        for (auth in NAMainViewManager.parantVC.authenticators) {
            authenticatorIds.add(auth.aaID)
        }

        owner.authenticatorIds = authenticatorIds

        // An empty aaID list takes the else branch. Unlike the mismatch branch, that branch also
        // forces the ID/password login method type.
        if (owner.authenticatorIds.size > 0 && authenticatorIds.size > 0) {
            if (authenticatorIds.contains(loginMethod)) {
                owner.requestAuth(owner.authenticatorIds)
            } else {
                owner.loginPw.setText("")
                NAProperties.shared.password = ""
                NAProperties.shared.gwLoginMethod = ""
                owner.autologinBtn.isSelected = false
                NAProperties.shared.autoLogin = false

                // Only a FIDO mode above INIT is lowered to ID_PW; INIT itself is kept.
                if (NAProperties.shared.fidoSelectInit > ConstDefine.FidoMode.INIT)
                    NAProperties.shared.fidoSelectInit = ConstDefine.FidoMode.ID_PW

                owner.validateLoginInputs()
                owner.setLoginMainViewLayout(LoginMainViewType.login)
            }
        } else {
            writeLog(31, ">>> 허용된 단말 없음")
            owner.loginPw.setText("")
            NAProperties.shared.password = ""
            owner.autologinBtn.isSelected = false
            NAProperties.shared.autoLogin = false

            if (NAProperties.shared.fidoSelectInit > ConstDefine.FidoMode.INIT)
                NAProperties.shared.fidoSelectInit = ConstDefine.FidoMode.ID_PW

            NAProperties.shared.gwLoginMethod = ""
            owner.setLoginMethodType(LoginMethodType.idpw)
            owner.setLoginMainViewLayout(LoginMainViewType.login)
        }
    }

    override fun fail(resultCode: String, responseInfo: ResponseInfo) {
        owner.setLoginMainViewLayout(LoginMainViewType.login)
        // The message always gets the fixed suffix "(result : 500)", whatever resultCode was
        // received.
        owner.viewController.showMessage(owner.getParentString(R.string.Information),
                owner.getParentString(R.string.error_default_server_message) + "(result : 500)")
    }
}
