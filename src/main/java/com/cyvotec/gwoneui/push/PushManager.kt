/*
 * Sends this device's Firebase instance-ID token to the groupware server, either to register it
 * for push settings or to log it out for an employee. Each entry point on the singleton starts an
 * asynchronous token fetch and passes the result to a listener, which calls the server only when
 * the token is non-empty. Only success listeners are added, so a failed fetch leads to no request.
 */
package com.cyvotec.gwoneui.push

import android.text.TextUtils
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.http.ServerApi

class PushManager private constructor() {
  
  companion object {
    private val instance = PushManager()
    
    /**
     * http(s) 로 시작하지 않는 경로에는 모바일 도메인과 /ekp 를 앞에 붙인다.
     */
    @JvmStatic
    fun getFullUrl(url: String?): String {
      // Null and empty both give "", and a relative path is appended with no slash added, so
      // "/list" becomes mobileDomain + "/ekp/list".
      if (url.isNullOrEmpty()) {
        return ""
      }
      if (!url.startsWith("http://") && !url.startsWith("https://")) {
        return String.format("%s/ekp%s", ConstDefine.mobileDomain, url)
      }
      return url
    }
    
    @JvmStatic
    fun getInstance(): PushManager = instance
  }
  
  /**
   * 기기에 FCM 등록 정보 전송
   */
  fun register() {
    writeLog(31, "register()")
    FirebaseInstanceId.getInstance()
        .instanceId
        .addOnSuccessListener(PushSettingListener)
  }
  
  /**
   * 기기의 FCM 등록 정보 삭제 요청
   */
  fun unregister() {
    writeLog(4, "unregisterPush()")
    
    val domain = ConstDefine.mobileDomain
    val empId = NAProperties.shared.empId
    
    // domain and empId are captured now, so a later account change does not alter the logout
    // target.
    FirebaseInstanceId.getInstance()
        .instanceId
        .addOnSuccessListener(LogoutTokenListener(domain, empId))
    
    // The flag is cleared at once, before the token fetch or the logout request finishes and
    // whatever their outcome.
    NAProperties.shared.isRegisteredFcmToken = false
  }
  
  /**
   * 주어진 도메인과 사원 ID 로 현재 토큰의 푸시 로그아웃을 요청한다.
   */
  fun logout(domain: String, empId: String) {
    FirebaseInstanceId.getInstance()
        .instanceId
        .addOnSuccessListener(RegisterTokenListener(domain, empId))
  }
  
  
  /**
   * This sends the same logout request as LogoutTokenListener; logout passes it the caller's
   * domain and empId.
   */
  class RegisterTokenListener(val domain: String, val empId: String) : OnSuccessListener<InstanceIdResult> {
    override fun onSuccess(instanceIdResult: InstanceIdResult) {
      val token: String = instanceIdResult.token
      
      if (!TextUtils.isEmpty(token)) {
        // The null callback means the server's response is not handled.
        ServerApi.getInstance()
            .requestPushLogout(domain + ConstDefine.OPA_PUSH_URL_LOGOUT, empId, token, null)
      }
    }
  }
  class LogoutTokenListener(val domain: String, val empId: String) : OnSuccessListener<InstanceIdResult> {
    override fun onSuccess(instanceIdResult: InstanceIdResult) {
      val token: String = instanceIdResult.token
      
      if (!TextUtils.isEmpty(token)) {
        ServerApi.getInstance()
            .requestPushLogout(domain + ConstDefine.OPA_PUSH_URL_LOGOUT, empId, token, null)
      }
    }
  }
  
  object PushSettingListener : OnSuccessListener<InstanceIdResult> {
    override fun onSuccess(instanceIdResult: InstanceIdResult) {
      val token: String = instanceIdResult.token
      
      writeLog(4, ">>> token = $token")
      
      if (!TextUtils.isEmpty(token)) {
        // Unlike unregister, domain and empId are read when the token arrives, not when register
        // was called.
        val domain = ConstDefine.mobileDomain
        writeLog(31, "url = $domain")
        val empId = NAProperties.shared.empId
        
        // The request URL is the mobile domain plus the push-setting path, and
        // LoginRequestCallback gets the same domain, empId and token.
        ServerApi.getInstance()
            .requestPushSetting(domain + ConstDefine.OPA_PUSH_URL_GET_PUSHSETTINGINFO, empId, token, LoginRequestCallback(domain, empId, token))
      }
    }
  }
}
