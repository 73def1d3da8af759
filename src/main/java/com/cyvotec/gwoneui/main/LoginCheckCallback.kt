/*
 * Handles the login-check response for LoginFragment by choosing one of three paths: the
 * secure-certificate config handler, a second-auth view, or normal login success.
 */
package com.cyvotec.gwoneui.main

import android.os.Handler
import android.view.View
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.LoginMainViewType
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.http.ServerResponseInfo
import com.cyvotec.gwoneui.http.ResultListenerAdapter

/**
 * 로그인 체크 설정 콜백
 */
internal class LoginCheckCallback(
        private val fragment: LoginFragment
) : ResultListenerAdapter() {

    override fun onSuccess(responseInfo: ServerResponseInfo) {
        val secuCertUseYn = NAProperties.secuCertUseYn
        val gwIpBlocking = NAProperties.gwIpBlocking
        val fidoAuthYn = NAProperties.shared.fidoAuthYN
        val fidoSelectInit = NAProperties.shared.fidoSelectInit

        when {
            gwIpBlocking -> {
                fragment.handleResponseSecuCertConfig(responseInfo)
            }
            // Reached only when gwIpBlocking is false. For example, secuCertUseYn true with
            // fidoAuthYN true and fidoSelectInit BIOMETRICS skips this branch and falls to the
            // else branch.
            secuCertUseYn && (!fidoAuthYn || fidoSelectInit != ConstDefine.FidoMode.BIOMETRICS) -> {
                fragment.showM2ndAuthView()
                NAMainViewManager.parantVC.progressBar.visibility = View.GONE

                fragment.hideKeyboard()

                // Handler() posts on the calling thread's looper, so the login layout is reset 500
                // ms after the second-auth view appears.
                Handler().postDelayed({
                    fragment.setLoginMainViewLayout(LoginMainViewType.login)
                }, 500)
            }
            else -> {
                fragment.handleLoginResponseSuccess()
            }
        }
    }

    /**
     * Errors go to the same handler as the IP-blocking case.
     */
    override fun onError(responseInfo: ServerResponseInfo) {
        fragment.handleResponseSecuCertConfig(responseInfo)
    }
}
