/*
 * Logs the old and new domain, clears the stored password, login method and auto-login flags,
 * saves them along with the owner's settings, then logs out of the session.
 */
package com.cyvotec.gwoneui.main

import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.helper.SessionManager
import com.cyvotec.gwoneui.helper.writeLog

class LogoutRunnable(val owner: LoginSettingFragment) : Runnable {
    override fun run() {
        // 기존/신규 도메인 기록
        writeLog(owner.viewTag, "기존 도메인 = " + NAProperties.shared.gwDomain)
        writeLog(owner.viewTag, "신규 도메인 = " + owner.domain)

        // 저장된 로그인 정보 초기화
        NAProperties.shared.apply {
            // A FIDO mode other than INIT falls back to ID_PW; INIT is left as it is.
            if (NAProperties.shared.fidoSelectInit != ConstDefine.FidoMode.INIT) {
                fidoSelectInit = ConstDefine.FidoMode.ID_PW
            }
            password = ""
            gwLoginMethod = ""
            autoLogin = false
            autoLoginFido = false

            saveLoginInfo()
            owner.saveSettings()
        }

        SessionManager.logout(true)
    }
}
