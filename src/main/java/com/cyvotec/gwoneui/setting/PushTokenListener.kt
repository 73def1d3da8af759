/*
 * Receives the Firebase instance-ID result. When its token is non-empty, it shows the progress bar
 * and requests the current employee's push-setting info from the mobile domain, and the reply goes
 * to the owning PushSettingFragment's pushSettingCallback. A null or empty token does nothing, so
 * no progress bar appears.
 */
package com.cyvotec.gwoneui.setting

import android.text.TextUtils

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.InstanceIdResult
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.http.ServerApi
import com.cyvotec.gwoneui.main.NAMainViewManager

class PushTokenListener(private val owner: PushSettingFragment) :
    OnSuccessListener<InstanceIdResult> {

    override fun onSuccess(instanceIdResult: InstanceIdResult) {
        val token = instanceIdResult.token
        if (!TextUtils.isEmpty(token)) {
            NAMainViewManager.getInstance().showProgressBar()

            val domain = ConstDefine.mobileDomain
            val empId = NAProperties.empId
            ServerApi.getInstance().requestPushSetting(
                domain + ConstDefine.OPA_PUSH_URL_GET_PUSHSETTINGINFO,
                empId,
                token,
                owner.pushSettingCallback
            )
        }
    }
}
