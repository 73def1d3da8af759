/*
 * Once an earlier server request succeeds, sends a push login to baseUrl plus the login path,
 * using the stored user id and password and the current language, notice kind and device status
 * from shared properties.
 */
package com.cyvotec.gwoneui.push

import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.http.ServerResponseInfo
import com.cyvotec.gwoneui.http.ResultListenerAdapter
import com.cyvotec.gwoneui.http.ServerApi

class LoginRequestCallback(private val baseUrl: String?, private val userId: String?, private val password: String?) : ResultListenerAdapter() {

    override fun onSuccess(responseInfo: ServerResponseInfo) {
        ServerApi.getInstance().requestPushLogin(baseUrl + ConstDefine.OPA_PUSH_URL_LOGIN,
                userId, password, NAProperties.shared.currLanguage.code,
                NAProperties.shared.noticeKind.toString(), NAProperties.shared.deviceStatus)
    }

    /**
     * Errors are ignored, so no push login is sent in that case.
     */
    override fun onError(responseInfo: ServerResponseInfo) {
    }
}
