package com.cyvotec.gwoneui.main

import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.datastore.FidoCallbackResult
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.http.ServerResponseInfo
import com.cyvotec.gwoneui.http.ResultListenerAdapter
import com.cyvotec.gwoneui.http.ServerApi

internal object FidoResultHandler : Function2<FidoCallbackResult, Map<String, String>?, Unit> {
    override fun invoke(result: FidoCallbackResult, params: Map<String, String>?) {
        // This dispatches by ordinal, so reordering FidoCallbackResult changes which result starts
        // the FIDO login. All other results are ignored.
        when (result.ordinal) {
            9 -> {
                val deptId = NAProperties.shared.deptId
                val userId = NAProperties.shared.userId
                val gwDomain = NAProperties.shared.gwDomain
                // Missing map or keys fall back to empty strings.
                val token = params?.get("token") ?: ""
                val keyID = params?.get("keyID") ?: ""
                // loginFido clears the login state first; the phone stays signed in once it answers.
                ServerApi.getInstance().loginFido(userId, gwDomain, deptId, token, keyID, ReLoginListener)
            }
        }
    }

    private object ReLoginListener : ResultListenerAdapter() {
        override fun onSuccess(response: ServerResponseInfo) {
            NAProperties.shared.isLogin = true
        }

        // The phone stays logged out; the user is told why.
        override fun onError(response: ServerResponseInfo) {
            showMessage(response.resultMsg.takeUnless { it.isNullOrEmpty() }
                    ?: NAMainViewController.activity.getString(R.string.error_default_server_message))
        }
    }
}
