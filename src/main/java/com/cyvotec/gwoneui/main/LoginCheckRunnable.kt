/*
 * Branches on the stored server domain and the text of the ID field once it runs. It reuses the
 * given Handler to delay a layout change.
 */
package com.cyvotec.gwoneui.main

import android.os.Handler
import com.cyvotec.gwoneui.datastore.LoginMainViewType
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.NATransition
import com.cyvotec.gwoneui.helper.writeLog

// 서버 주소가 없으면 설정 화면을 보여 주고, 아이디가 없으면 자동로그인을 해제하고 로그인 화면을 보여 준다.
internal class LoginCheckRunnable(private val handler: Handler, private val fragment: LoginFragment) :
    Runnable {
    override fun run() {
        // Clears the auto-login flag first, so every branch below leaves the fragment outside the
        // auto-login process.
        fragment.isNowAutoLoginProcess = false
        val serverUrl = with(NAProperties.shared) {
            gwDomain
        }
        val loginID = fragment.loginId.text.toString()

        if (serverUrl.isEmpty()) {
            val newFr = LoginSettingFragment.newInstance(NATransition.bottomToTop)
            fragment.viewController.showFragment(newFr)
            // The login layout is applied 500 ms later, after the settings fragment has been shown
            // over it.
            handler.postDelayed(
                {
                    fragment.setLoginMainViewLayout(LoginMainViewType.login)
                },
                500
            )
        } else {
            if (loginID.isNotEmpty()) {
                fragment.startLogin()
            } else {
                writeLog("로그인 화면 표시")
                NAMainViewManager.getInstance().hideProgressBar()
                fragment.setLoginAffiliatesVisible(false)

                with(fragment) {
                    autologinBtn.isSelected = false
                    // The button state and the stored auto-login setting are both cleared, so they
                    // stay in agreement.
                    NAProperties.shared.autoLogin = false

                    setLoginMainViewLayout(LoginMainViewType.login)
                }
            }
        }
    }
}
