/*
 * Sends the app's requests to the groupware web server and the push server and applies their
 * replies to shared app state. Each public function in the companion packs its arguments into a
 * String array headed by a command name and starts a private task; that task's doInBackground
 * reads the same positions back, builds a form, query string or JSON body, calls the HTTP helpers
 * of HttpAsyncTaskBase and parses the JSON reply. Results go into basicResponse or detailResponse,
 * tag (the raw reply text) and the returned resultCode, which becomes successTag only when the
 * server's own result field holds the expected value. Tasks also write NAProperties, NADataStore
 * lists and WebView cookies through CookieManager. The array built by each request function and
 * the indices read in its task must be changed together.
 */
package com.cyvotec.gwoneui.http

import android.os.Build
import android.text.TextUtils
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.ValueCallback
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.DeviceStatusType
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.mobileImage.MobileImageInfoMaganger
import com.cyvotec.gwoneui.helper.CookieHelper
import com.cyvotec.gwoneui.helper.parseDepartments
import com.cyvotec.gwoneui.helper.parseLanguages
import com.cyvotec.gwoneui.helper.parseLogin
import com.cyvotec.gwoneui.helper.parseSecuCertConfig
import com.cyvotec.gwoneui.helper.parseServerInfo
import com.cyvotec.gwoneui.helper.writeLog
import kr.co.cyvotec.util.CommonUtil
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import org.json.JSONObject
import java.io.File
import java.net.ConnectException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

/**
 * The private constructor leaves the instance field as the only ServerApi object; the request
 * functions all live on the companion, so callers reach them through the companion rather than
 * through this object.
 */
class ServerApi private constructor() {

    /**
     * Exposes the companion's private media type through the instance, which lets SignLogonTask
     * read it as instance.jsonMediaType from inside the nested class.
     */
    val jsonMediaType: MediaType
        get() = Companion.jsonMediaType

    companion object {

        @JvmField
        val instance: ServerApi = ServerApi()

        /**
         * OkHttp parses the media type once when the companion is initialised; within this file it
         * is used only by SignLogonTask for its JSON body.
         */
        private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

        /**
         * Returns the companion, which holds the request functions, so callers can write
         * ServerApi.getInstance().login(...).
         */
        fun getInstance(): Companion {
            return this

        }

        /**
         * 인증서 설정정보 요청
         *
         * @param domain        요청을 보낼 base domain (https://....)
         * @param id            사용자 ID
         * @param deptID        부서 ID
         */
        fun requestSecuCertConfig(domain: String, id: String, deptID: String, listener: ResultListener?) {
            // The array order is the contract with SecuCertConfigTask: index 1 is the domain, 2
            // the user ID, 3 the department ID.
            val task = SecuCertConfigTask(listener)
            val params = arrayOf("CMD_SECU_CERTC_ONFIG",
                    domain, id, deptID)
            task.execute(*params)
        }

        /**
         * 전체 계열사 리스트 요청
         *
         * @param id            사용자 ID
         * @param domain        요청을 보낼 base domain (https://....)
         */
        fun requestCompanyList(id: String, domain: String, listener: ResultListener?) {
            // The user ID is sent Base64 encoded; Base64.DEFAULT appends a line terminator and
            // this value is used untrimmed, unlike the holiday query, which trims its encoded
            // values.
            val encodedStr = Base64.encodeToString(id.toByteArray(StandardCharsets.UTF_8), Base64.DEFAULT)
            val task = CompanyListTask(listener)
            val params = arrayOf("AFFILIATES_LIST", encodedStr, domain)
            task.execute(*params)
        }

        /**
         * 휴일정보 요청
         *
         * @param cmpID         회사코드
         * @param empID         사원번호
         * @param reqDt         요청 일자
         */
        fun requestHolidayList(domain: String, cmpID: String, empID: String, reqDt: String, listener: ResultListener?) {
            // HolidayListTask reads domain, cmpID, empID and reqDt from indices 1 to 4 and puts
            // the last three into a query string rather than a form.
            val task = HolidayListTask(listener)
            val params = arrayOf("GET_HOLIDAY_INFO_LIST",
                    domain, cmpID, empID, reqDt)
            task.execute(*params)
        }

        /**
         * 언어별 문구 요청
         */
        fun requestLanguageList(domain: String, url: String, listener: ResultListener?) {
            // The url argument becomes the path prefix placed in front of the language-list path
            // inside LanguageListTask, while domain is passed separately as the base.
            val task = LanguageListTask(listener)
            val params = arrayOf("LANG_LIST",
                    domain, url)
            task.execute(*params)
        }

        /**
         * 모바일 이미지 정보 요청
         */
        fun requestMobileImageInfo(domain: String, screenSize: String, listener: ResultListener?) {
            // screenSize is the only caller-supplied value; the task takes the company and
            // employee IDs from the currently selected department instead.
            val task = MobileImageTask(listener)
            val params = arrayOf("CMD_MOBILE_IMAGE_INFO",
                    domain, screenSize)
            task.execute(*params)
        }

        /**
         * 푸시 설정 정보 요청
         */
        fun requestPushSetting(domain: String?, empId: String?, fcmToken: String?, listener: ResultListener?) {
            // The fourth and fifth entries are fixed codes that PushSettingTask reads as appKindCd
            // and platformTypCd and appends to the query unchanged.
            val task = PushSettingTask(listener)
            val params = arrayOf("CMD_PUSH_SETTINGINFO", domain, empId, fcmToken,
                    "02", "A")
            task.execute(*params)
        }

        /**
         * Web Server 에 로그인 요청
         *
         * @param id            사용자 ID
         * @param pw            사용자 비밀번호
         * @param domain        요청을 보낼 base domain (https://....)
         */
        fun login(id: String, pw: String, domain: String, deptID: String, listener: ResultListener?) {

            // Web Cookie 클리어
            CookieManager.getInstance().removeSessionCookies(object : ValueCallback<Boolean> {
                // removeSessionCookies runs asynchronously, so the login flag is cleared and the
                // request started only in this callback; the new session cookies stored by
                // LoginTask therefore cannot be wiped by this clear. The Boolean result is not
                // checked, so the request goes out whether or not any cookie was removed.
                override fun onReceiveValue(value: Boolean?) {
                    // 로그인 상태 초기화
                    NAProperties.shared.isLogin = false
                    val task = LoginTask(listener)
                    // The trailing empty string is the timeout slot; LoginTask turns an empty
                    // value into -1.
                    val params = arrayOf("LOGIN", id, pw, domain, deptID, "")
                    task.execute(*params)
                }
            })
        }

        /**
         * Web Server 에 FIDO 로그인 요청
         *
         * @param id            사용자 ID
         * @param domain        요청을 보낼 base domain (https://....)
         */
        fun loginFido(id: String, domain: String, deptID: String, fidoAuthJWT : String, fidoAuthKeyID : String, listener: ResultListener?) {
            // Web Cookie 클리어
            CookieManager.getInstance().removeSessionCookies(object : ValueCallback<Boolean> {
                override fun onReceiveValue(value: Boolean?) {
                    // 로그인 상태 초기화
                    NAProperties.shared.isLogin = false
                    val task = LoginFidoTask(listener)
                    // Index 6 is the timeout slot read by LoginFidoTask, always empty from this
                    // function; the JWT and key ID sit at indices 4 and 5 and are sent only when
                    // non-empty.
                    val params = arrayOf("LOGIN_FIDO", id, domain, deptID, fidoAuthJWT, fidoAuthKeyID,"")
                    task.execute(*params)
                }
            })
        }

        /**
         * Web Server 에 로그아웃 요청
         *
         * @param domain    요청을 보낼 base domain (https://....)
         */
        fun logout(domain: String, listener: ResultListener?) {
            // 로그인 상태 초기화
            NAProperties.shared.isLogin = false
            // The login flag is cleared immediately, unlike login, which clears it after cookie
            // removal. The listener argument is not passed on, so the task is created with null.
            // The session cookies are read now: callers clear them right after this call.
            val task = LogoutTask(null)
            val params = arrayOf("LOGOUT", domain, CookieHelper.getCookies(ConstDefine.getDomain()))
            task.execute(*params)
        }

        /**
         * 푸시 서버 로그인 요청
         */
        fun requestPushLogin(domain: String?, empId: String?, fcmToken: String?, language : String?, noticeKind : String?, deviceStatus : String?, listener: ResultListener? = null) {
            // The task reads eleven positions; platform version and model come from Build at call
            // time, while language, noticeKind and deviceStatus are passed through as given.
            val task = PushLoginTask(null)
            val params = arrayOf("CMD_PUSH_LOGIN", domain, empId, fcmToken,
                    "02", "A" , Build.VERSION.RELEASE.toString(), Build.MODEL, language, noticeKind, deviceStatus)
            task.execute(*params)
        }

        /**
         * 푸시 서버 로그아웃 요청
         */
        fun requestPushLogout(domain: String?, empId: String?, fcmToken: String?, listener: ResultListener? = null) {
            val task = PushLogoutTask(null)
            // PushLogoutTask uses the same first six positions as PushSettingTask.
            val params = arrayOf("CMD_PUSH_LOGOUT", domain, empId, fcmToken,
                    "02", "A")
            task.execute(*params)
        }

        /**
         * 푸시 알림 정보 요청
         */
        fun requestPushNotiInfo(domain: String?, empId: String?, fcmToken: String?, noticeKind: String?, language : String?, deviceStatus : String?, listener: ResultListener?) {
            val task = PushNotiTask(listener)
            // Order differs from requestPushLogin: noticeKind sits at index 5, before the fixed
            // "A" at 6, and language comes before deviceStatus at the end; PushNotiTask reads
            // exactly this order.
            val params = arrayOf("CMD_PUSH_MOBL_NOTIINFO", domain, empId, fcmToken,
                    "02", noticeKind, "A", Build.VERSION.RELEASE.toString(), Build.MODEL, language, deviceStatus)
            task.execute(*params)
        }

        /**
         * Web Server 에 인증 토큰으로 로그인 요청
         *
         * @param domain    요청을 보낼 base domain (https://....)
         * @param token     인증 토큰
         */
        fun signLogon(domain: String, token: String, listener: ResultListener?) {
            // Web Cookie 클리어
            CookieManager.getInstance().removeSessionCookies(object : ValueCallback<Boolean> {
                override fun onReceiveValue(value: Boolean?) {
                    // 로그인 상태 초기화
                    NAProperties.shared.isLogin = false
                    val task = SignLogonTask(listener)
                    // SignLogonTask needs only the domain and the token, which it sends in a JSON
                    // body.
                    val params = arrayOf("CMD_SIGN_LOGON", domain, token)
                    task.execute(*params)
                }
            })
        }


        // ---------------------------------------------------------------------------------------------
        // Web Server 통신 AsyncTask
        // ---------------------------------------------------------------------------------------------
        // 인증서 설정 요청
        private class SecuCertConfigTask(listener: ResultListener?) : HttpAsyncTaskBase(listener) {

            /**
             * Missing strings at indices 1 to 3 become empty so the form values are never null;
             * the reply is parsed into basicResponse and the task returns resultCode.
             */
            override fun doInBackground(vararg params: String?): Any? {
                val command = params[0]
                val baseDomain = params[1] ?: ""
                val usr_id = params[2] ?: ""
                val deptId = params[3] ?: ""

                val serverApi = ServerApi.getInstance()

                try {
                    val language = NAProperties.shared.currLanguage.code

                    // The language code is read from NAProperties when the task runs, not when the
                    // request function was called, so a language change in between is picked up.
                    val nvpList = listOf(NameValuePair("userId", usr_id),
                            NameValuePair("deptId", deptId),
                            NameValuePair("isAppYn", "Y"),
                            NameValuePair("isMoblYn", "Y"),
                            NameValuePair("isMsgrYn", "N"),
                            NameValuePair("langCd", language))

                    // 3000L is passed as the last argument, the same slot that LoginTask fills
                    // from its parsed timeout.
                    val response = sendForm(baseDomain, ConstDefine.OPA_GW_URL_SECUCERT_CONFIG, nvpList, 3000L)

                    // Only HTTP 200 is parsed; any other code or a null response records "-15" in
                    // basicResponse and leaves resultCode unchanged.
                    if (response != null && response.code == 200) {
                        val resJson = response.body?.string()

                        tag = resJson
                        parseSecuCertConfig(resJson, basicResponse)

                        // Success depends on the resultCode that parseSecuCertConfig wrote into
                        // basicResponse, not on the HTTP status alone.
                        if ("00" == basicResponse.resultCode) {
                            resultCode = successTag
                        }
                    } else {
                        // The unread response is closed here because only the 200 branch consumes
                        // its body.
                        response?.close()
                        basicResponse.resultCode = "-15"
                    }
                } catch (e: Exception) {
                    // Any exception, including a JSON parse failure after a 200 reply, ends as
                    // errorTag with "99" in basicResponse.
                    resultCode = errorTag
                    basicResponse.resultCode = "99"
                    writeLog(1, "<<< response error : " + e)
                }

                return resultCode
            }

        }

        // 전체 계열사 리스트 요청
        private class CompanyListTask(listener: ResultListener?) : HttpAsyncTaskBase(listener) {

            /**
             * The ID arrives already Base64 encoded from requestCompanyList; a null ID becomes
             * empty, while the domain is passed on as it is.
             */
            override fun doInBackground(vararg params: String?): Any? {
                val command = params[0]
                var id = params[1]
                if (id == null) {
                    id = ""
                }
                val baseDomain = params[2]

                val serverApi = ServerApi.getInstance()

                val language = NAProperties.shared.currLanguage.code

                try {
                    // Form fields are the encoded ID, the current language code and the fixed app
                    // code.
                    val nvpList = listOf(NameValuePair("id", id),
                            NameValuePair("lang", language),
                            NameValuePair("appCode", ConstDefine.AppCode.AGWMOBL))

                    val response = postForm(baseDomain, ConstDefine.OPA_GW_URL_COMPANYLIST, nvpList)

                    if (response != null && response.code == 200) {
                        val resJson = response.body?.string()
                        tag = resJson
                        // parseDepartments reads the reply into basicResponse; departmentList is
                        // read from NADataStore only after it has run.
                        parseDepartments(resJson, basicResponse)
                        val companyList = NADataStore.shared.departmentList

                        // Both conditions must hold: the server result is "00" and
                        // basicResponse.isKisaIssue is false; otherwise neither autoLoginYN nor
                        // resultCode changes.
                        if (basicResponse.resultCode == "00"
                                && !basicResponse.isKisaIssue) {
                            // autoLoginYN is stored as soon as the result is accepted, even when
                            // the company list then turns out empty and the task does not report
                            // success.
                            NAProperties.shared.autoLoginYN = "Y" == basicResponse.autoLoginYN

                            // An accepted reply with zero departments still leaves resultCode
                            // unchanged, so callers see no success without at least one
                            // department.
                            if (companyList.size > 0) {
                                resultCode = successTag
                            }
                        }
                    } else {
                        response?.close()
                        basicResponse.resultCode = "-15"
                    }
                } catch (e: Exception) {
                    resultCode = errorTag
                    basicResponse.resultCode = "99"
                    writeLog(1, "<<< response error : " + e)
                }

                return resultCode
            }

        }

        // 휴일정보 요청
        private class HolidayListTask(listener: ResultListener?) : HttpAsyncTaskBase(listener) {

            /**
             * Everything, including parameter reading, is inside the try; failures are only
             * logged, so resultCode and basicResponse keep whatever they held before.
             */
            override fun doInBackground(vararg params: String?): Any? {
                try {
                    val command = params[0]
                    val domain = params[1]
                    var cmpId = params[2]
                    if (cmpId == null) {
                        cmpId = ""
                    }
                    var empId = params[3]
                    if (empId == null) {
                        empId = ""
                    }
                    val requestDate = params[4]

                    // cmpId and empId are Base64 encoded and trimmed to drop the trailing line
                    // terminator Base64.DEFAULT adds; reqDt is appended unencoded. For example
                    // cmpId "A" encodes to "QQ==" and yields "?cmpId=QQ==".
                    val query = "?cmpId=" + Base64.encodeToString(cmpId.toByteArray(Charset.forName("UTF-8")), Base64.DEFAULT).trim() + "&empId=" + Base64.encodeToString(empId.toByteArray(Charset.forName("UTF-8")), Base64.DEFAULT).trim() + "&reqDt=" + requestDate

                    val httpUrl = ConstDefine.OPA_GW_URL_GET_HOLIDAYINFOLIST + query

                    // No form list is passed; all inputs travel in the query string appended to
                    // the path.
                    val response = sendForm(domain, httpUrl, null, 3000L)

                    if (response != null && response.code == 200) {
                        val resJson = response.body?.string()
                        tag = resJson

                        // The reply is read directly with JSONObject using the keys "resultCode"
                        // and "resultMsg", not through a helper parser.
                        val holyJsonObj = JSONObject(resJson)
                        basicResponse.resultCode = CommonUtil.jsonString(holyJsonObj, "resultCode")
                        basicResponse.resultMsg = CommonUtil.jsonString(holyJsonObj, "resultMsg")

                        // Two codes count as success here: "0" and "01". Any other value leaves
                        // resultCode unchanged even though basicResponse is filled.
                        if ("0" == basicResponse.resultCode || "01" == basicResponse.resultCode) {
                            resultCode = successTag
                        }
                    } else {
                        // On a non-200 reply the response is closed and, unlike the other tasks,
                        // no code is written into basicResponse.
                        response?.close()
                    }
                } catch (e: Exception) {
                    // An exception writes no errorTag and no result code into basicResponse; it is
                    // only logged.
                    writeLog(1, "<<< response error : " + e)
                }

                return resultCode
            }
        }

        // 언어별 문구 요청.
        private class LanguageListTask(listener: ResultListener?) : HttpAsyncTaskBase(listener) {

            /**
             * params[1] is the base domain and params[2] the path prefix from requestLanguageList.
             */
            override fun doInBackground(vararg params: String?): Any? {
                val command = params[0]
                val domain = params[1]
                val urlSuffix = params[2]

                val serverApi = ServerApi.getInstance()

                try {
                    // The language path is appended to the caller's prefix, for example prefix
                    // "/m" gives "/m" followed by the constant.
                    val requestDomain = urlSuffix + ConstDefine.OPA_GW_URL_LANGLIST

                    val response = sendForm(domain, requestDomain, null, 3000L)

                    if (response != null && response.code == 200) {
                        val resJson = response.body?.string()
                        tag = resJson

                        // 언어 리스트 정보 파싱
                        val languageList = NADataStore.shared.languageList
                        // The shared list is emptied before parsing, so a reply that fails to
                        // parse or reports an error leaves it empty or partly filled rather than
                        // holding the old entries.
                        languageList.clear()
                        parseLanguages(resJson, basicResponse, languageList)

                        // The result code comes from parseLanguages writing into basicResponse.
                        if ("00" == basicResponse.resultCode) {
                            resultCode = successTag
                        }
                    } else {
                        response?.close()
                        basicResponse.resultCode = "-15"
                    }
                } catch (e: Exception) {
                    resultCode = errorTag
                    basicResponse.resultCode = "99"
                    // This task logs at level 31, while the other tasks log their exceptions at
                    // level 1.
                    writeLog(31, "<<< response error : " + e)
                }

                return resultCode
            }

        }

        // 모바일 이미지 정보 요청.
        private class MobileImageTask(listener: ResultListener?) : HttpAsyncTaskBase(listener) {

            /**
             * The whole body is inside one try; any exception clears the stored image data in the
             * catch below.
             */
            override fun doInBackground(vararg params: String?): Any? {
                try {
                    val command = params[0]
                    val domain = params[1]
                    var screenSize = params[2]

                    if (screenSize == null) {
                        screenSize = ""
                    }

                    val serverApi = ServerApi.getInstance()

                    // When no department matches NAProperties.deptId, both IDs stay empty and the
                    // request is still sent.
                    var cmpId = ""
                    var empId = ""
                    val deptId = NAProperties.shared.deptId
                    val departmentInfo = NADataStore.shared.findDepartment(deptId)
                    if (departmentInfo != null) {
                        cmpId = departmentInfo.cmpId
                        empId = departmentInfo.empId
                    }
                    // Sent through postForm without a timeout argument, unlike the certificate and
                    // holiday requests.
                    val nvpList = ArrayList<NameValuePair>()
                    nvpList.add(NameValuePair("cmpId", cmpId))
                    nvpList.add(NameValuePair("empId", empId))
                    nvpList.add(NameValuePair("screenSize", screenSize))
                    nvpList.add(NameValuePair("appCode", ConstDefine.AppCode.AGWMOBL))

                    val response = postForm(domain, ConstDefine.OPA_GW_URL_GET_APPLOGO, nvpList)

                    if (response != null && response.code == 200) {
                        val resJson = response.body?.string()
                        tag = resJson

                        var jsonObj: JSONObject? = null
                        jsonObj = JSONObject(resJson)
                        // This reply carries its code under the key "result", not "resultCode".
                        basicResponse.resultCode = CommonUtil.jsonString(jsonObj, "result")
                        basicResponse.resultMsg = CommonUtil.jsonString(jsonObj, "resultMsg")

                        if ("00" == basicResponse.resultCode) {
                            resultCode = successTag

                            // On success the raw JSON is kept in NAProperties and handed to the
                            // image manager to save and then load; a null body is stored as an
                            // empty string.
                            NAProperties.shared.mobileImageInfo = resJson ?: ""
                            MobileImageInfoMaganger.getInstance().saveMobileImageInfo(resJson)
                            MobileImageInfoMaganger.getInstance().loadMobileImageInfo(resJson)

                        } else {
                            // A reply with any code other than "00" deletes the file at
                            // mobileImagePath and removes the manager's data, so stale images are
                            // not kept.
                            CommonUtil.deleteFile("NaLog", File(ConstDefine.mobileImagePath))
                            MobileImageInfoMaganger.getInstance().removeMobileImageInfo()
                        }
                    } else {
                        // A non-200 reply keeps the existing image data and only records "-15".
                        response?.close()
                        basicResponse.resultCode = "-15"
                    }
                } catch (e: Exception) {
                    // An exception, including a malformed JSON body, clears the image file and
                    // data the same way as an error result.
                    resultCode = errorTag

                    CommonUtil.deleteFile("NaLog", File(ConstDefine.mobileImagePath))
                    MobileImageInfoMaganger.getInstance().removeMobileImageInfo()

                    basicResponse.resultCode = "99"
                    writeLog(1, "<<< response error : " + e)
                }

                return resultCode
            }

        }

        // 푸시 설정 정보 요청
        private class PushSettingTask(listener: ResultListener?) : HttpAsyncTaskBase(listener) {

            /**
             * params[1] must already be a URL ending in a query separator, because "empId=" is
             * appended to it directly.
             */
            override fun doInBackground(vararg params: String?): Any? {
                val command = params[0]
                val domain = params[1]
                val empId = params[2]
                val fcmToken = params[3]
                val appKindCd = params[4]
                val platformTypCd = params[5]

                val serverApi = ServerApi.getInstance()

                // Only this push task sets useDetailResult; the other push tasks also fill
                // detailResponse but leave this flag alone.
                useDetailResult = true

                try {
                    // empId and fcmToken are URL-encoded; the two fixed codes are appended as they
                    // are.
                    val strurl = domain + "empId=" + URLEncoder.encode(empId) + "&fcmToken=" + URLEncoder.encode(fcmToken) + "&appKindCd=" + appKindCd + "&platformTypCd=" + platformTypCd

                    // get is called with the full URL, and the request it builds is what the retry
                    // in the catch block sends again.
                    val response = get(strurl)

                    if (response != null && response.code == 200) {
                        val resJson = response.body?.string() ?: ""
                        tag = resJson

                        parseServerInfo(resJson, detailResponse)

                        // Both "1" and "2" count as success, unlike the push login, logout and
                        // notice tasks, which accept only "1".
                        if ("1" == detailResponse.resultCode || "2" == detailResponse.resultCode) {
                            resultCode = successTag
                            // noticeKind is masked by moduleKind. For example, noticeKind 6 with
                            // moduleKind 3 stores 2.
                            NAProperties.shared.noticeKind = detailResponse.noticeKind and detailResponse.moduleKind
                            NAProperties.shared.moduleKind = detailResponse.moduleKind
                            // A missing deviceStatus is stored as the stop value, and pushEnable
                            // is true only when the reply's status equals the use value.
                            NAProperties.shared.deviceStatus = detailResponse.deviceStatus ?: DeviceStatusType.stop.value
                            NAProperties.shared.pushEnable = (DeviceStatusType.use.value == detailResponse.deviceStatus)
                        }
                    } else {
                        // A non-200 reply only closes the response; no retry follows, and the
                        // block after the catch then forces push off.
                        response?.close()
                    }
                } catch (e: Exception) {
                    writeLog(4, ">>> response error : " + e)
                    writeLog(4, ">>> 재요청")

                    try {
                        // The retry runs only when the first attempt threw, not when it returned a
                        // non-200 code. It reuses the request stored by get() and is
                        // attempted once.
                        val call = client.newCall(request)
                        val response = call.execute()

                        // The retry repeats the same checks and NAProperties updates as the first
                        // attempt.
                        if (response.code == 200) {
                            val resJson = response.body!!.string()
                            tag = resJson

                            parseServerInfo(resJson, detailResponse)

                            if ("1" == detailResponse.resultCode || "2" == detailResponse.resultCode) {
                                resultCode = successTag
                                NAProperties.shared.noticeKind = detailResponse.noticeKind and detailResponse.moduleKind
                                NAProperties.shared.moduleKind = detailResponse.moduleKind
                                NAProperties.shared.deviceStatus = detailResponse.deviceStatus ?: DeviceStatusType.stop.value
                                NAProperties.shared.pushEnable = (DeviceStatusType.use.value == detailResponse.deviceStatus)
                            }
                        } else {
                            response.close()
                        }
                    } catch (e1: Exception) {
                        writeLog(4, ">>> response error 2 : " + e1)
                    }
                }

                // When neither attempt succeeded, push is forced off and deviceStatus is set to
                // stop. isRegisteredFcmToken is therefore true only after a successful reply whose
                // status is use.
                if (successTag != resultCode) {
                    NAProperties.shared.pushEnable = false
                    NAProperties.shared.deviceStatus = DeviceStatusType.stop.value
                }
                NAProperties.shared.isRegisteredFcmToken = NAProperties.shared.deviceStatus == DeviceStatusType.use.value

                return resultCode
            }

        }

        /**
         * Logs in with ID and password: the form goes to the login path and on success the
         * Set-Cookie headers are copied into the WebView cookie store for both gateway domains.
         */
        private class LoginTask(listener: ResultListener?) : HttpAsyncTaskBase(listener) {

            override fun doInBackground(vararg params: String?): Any? {
                val command = params[0]
                var id = params[1]
                if (id == null) {
                    id = ""
                }
                var pwd = params[2]
                if (pwd == null) {
                    pwd = ""
                }
                var baseDomain = params[3]
                if (baseDomain == null) {
                    baseDomain = ""
                }
                var deptID = params[4]
                if (deptID == null) {
                    deptID = ""
                }
                // timeout is set to -1 before parsing, so an empty, null or non-numeric value ends
                // as -1; login always passes an empty string, so this task sends -1.
                var timeout = 0L
                val timeoutString = params[5]
                try {
                    val serverApi = ServerApi.getInstance()
                    timeout = -1
                    if (timeoutString != null) {
                        if (!TextUtils.isEmpty(timeoutString)) {
                            timeout = java.lang.Long.parseLong(timeoutString)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    val language = NAProperties.shared.currLanguage.code

                    // The base domain is also sent as the form field "url", alongside ID,
                    // password, language and the department given by the caller.
                    val nvpList = ArrayList<NameValuePair>()
                    nvpList.add(NameValuePair("url", baseDomain))
                    nvpList.add(NameValuePair("id", id))
                    nvpList.add(NameValuePair("password", pwd))
                    nvpList.add(NameValuePair("lang", language))
                    nvpList.add(NameValuePair("deptId", deptID))

                    val departmentList = NADataStore.shared.departmentList

                    // The fallback applies only when deptID is empty: with deptID "" and a first
                    // department whose deptId is " D01 ", "deptId" is still sent empty while
                    // "loginDeptId" becomes "D01"; the trim removes all characters up to and
                    // including space.
                    if (departmentList.size > 0) {
                        if (deptID == "") {
                            deptID = departmentList[0].deptId.trim { it <= ' ' }
                        }
                        nvpList.add(NameValuePair("loginDeptId", deptID))
                    } else {
                        nvpList.add(NameValuePair("loginDeptId", deptID))
                    }

                    nvpList.add(NameValuePair("appCode", ConstDefine.AppCode.AGWMOBL))

                    val httpUrl = ConstDefine.OPA_GW_URL_LOGIN

                    // timeout is the value parsed above; this is the only caller in the file that
                    // passes a caller-derived timeout to sendForm.
                    val response = sendForm(baseDomain, httpUrl, nvpList, timeout)

                    // statusCode is the HTTP code, or -1 when no response came back; the catch
                    // blocks below replace it with 1501 or 1502 for specific network errors.
                    if (response == null) {
                        basicResponse.statusCode = -1
                    } else {
                        basicResponse.statusCode = response.code
                    }

                    if (response != null && response.code == 200) {
                        val resJson = response.body?.string()
                        tag = resJson

                        var jsonObj: JSONObject? = null
                        jsonObj = JSONObject(resJson)
                        // The local result is taken before parseLogin runs, so the success
                        // decision below uses the reply's "result" field even if parseLogin
                        // rewrites basicResponse.
                        val result = CommonUtil.jsonString(jsonObj, "result")
                        basicResponse.resultCode = result
                        basicResponse.resultMsg = CommonUtil.jsonString(jsonObj, "resultMsg")

                        parseLogin(resJson, basicResponse)

                        if ("00" == result) {
                            resultCode = successTag

                            // All Set-Cookie headers are read; an empty list leaves both stored
                            // values as empty strings.
                            val cookies = response.headers("Set-Cookie")

                            var sessionId = ""
                            var jSessionId = ""

                            val gwDomain = NAProperties.shared.gwDomain
                            val mobileDomain = NAProperties.shared.gwMobileDomain
                            writeLog(31, "gwDomain = $gwDomain")
                            writeLog(31, "mobileDomain = $mobileDomain")

                            if (cookies.isNotEmpty()) {
                                for (cook in cookies) {
                                    // Each header is split on ";" and every piece, attributes
                                    // included, is passed to setCookie. For "JSESSIONID=abc;
                                    // Path=/" the pieces are "JSESSIONID=abc" and " Path=/".
                                    val cookie = cook.split(";".toRegex()).toTypedArray()

                                    for (co in cookie) {
                                        // The same piece is set on both the gateway domain and the
                                        // mobile domain, so WebViews on either host send the
                                        // session.
                                        CookieManager.getInstance().setCookie(gwDomain, co)
                                        CookieManager.getInstance().setCookie(mobileDomain, co)
                                        // Matching is by substring, and a later matching piece
                                        // overwrites an earlier one, so the last piece that
                                        // contains the name is kept as the whole "name=value"
                                        // text.
                                        if (co.contains("accessToken")) {
                                            sessionId = co
                                        }
                                        if (co.contains("JSESSIONID")) {
                                            jSessionId = co
                                        }
                                    }
                                }
                            }

                            // NAProperties 에 JSESSIONID, ACCESS_TOKEN 저장해 줌.
                            NAProperties.shared.accessToken = sessionId
                            // Both values are overwritten even when no cookie matched, clearing
                            // any token left from a previous session.
                            NAProperties.shared.JSESSOINID = jSessionId
                            // flush writes the cookies just set to persistent storage so they
                            // survive the app being stopped.
                            CookieManager.getInstance().flush()
                        }
                    } else {
                        response?.close()
                        basicResponse.resultCode = "-15"
                    }
                } catch (e: UnknownHostException) {
                    // UnknownHostException is mapped to statusCode 1501 and ConnectException to
                    // 1502; the result code in basicResponse is left unchanged for these two.
                    resultCode = errorTag
                    basicResponse.statusCode = 1501
                    writeLog(1, "<<< response error : " + e)
                } catch (e: ConnectException) {
                    resultCode = errorTag
                    basicResponse.statusCode = 1502
                    writeLog(1, "<<< response error : " + e)
                } catch (e: Exception) {
                    resultCode = errorTag
                    basicResponse.resultCode = "99"
                    writeLog(1, "<<< response error : " + e)
                }

                return resultCode
            }

        }

        // FIDO 로그인
        private class LoginFidoTask(listener: ResultListener?) : HttpAsyncTaskBase(listener) {

            /**
             * Same flow as LoginTask, but no password is sent; the FIDO JWT and key ID are added
             * only when non-empty.
             */
            override fun doInBackground(vararg params: String?): Any? {
                val command = params[0]
                var id = params[1]
                if (id == null) {
                    id = ""
                }
                var baseDomain = params[2]
                if (baseDomain == null) {
                    baseDomain = ""
                }
                var deptID = params[3]
                if (deptID == null) {
                    deptID = ""
                }
                var fidoAuthJWT = params[4]
                if (fidoAuthJWT == null) {
                    fidoAuthJWT = ""
                }

                var fidoAuthKeyID = params[5]
                if (fidoAuthKeyID == null) {
                    fidoAuthKeyID = ""
                }

                var timeout = 0L
                // Index 6 is always empty from loginFido, so timeout ends as -1 here as well.
                val timeoutString = params[6]
                try {
                    val serverApi = ServerApi.getInstance()
                    timeout = -1
                    if (timeoutString != null) {
                        if (!TextUtils.isEmpty(timeoutString)) {
                            timeout = java.lang.Long.parseLong(timeoutString)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // The log records ID, domain, department and raw timeout text only; the JWT and
                // key ID are not written.
                writeLog(31, String.format(">>> id = %s, domain = %s, deptID = %s, timeout = %s",
                        id, baseDomain, deptID, timeoutString))

                try {
                    val language = NAProperties.shared.currLanguage.code

                    val nvpList = ArrayList<NameValuePair>()
                    nvpList.add(NameValuePair("id", id))
                    nvpList.add(NameValuePair("lang", language))
                    nvpList.add(NameValuePair("url", baseDomain))
                    nvpList.add(NameValuePair("deptId", deptID))
                    // An empty JWT or key ID omits the field entirely instead of sending an empty
                    // value.
                    if (!TextUtils.isEmpty(fidoAuthJWT)) {
                        nvpList.add(NameValuePair("fidoAuthJWT", fidoAuthJWT))
                    }
                    if (!TextUtils.isEmpty(fidoAuthKeyID)) {
                        nvpList.add(NameValuePair("fidoAuthKeyID", fidoAuthKeyID))
                    }

                    val departmentList = NADataStore.shared.departmentList
                    // Same department fallback as LoginTask: with an empty deptID the first
                    // department's trimmed ID goes into "loginDeptId".
                    if (departmentList.size > 0) {
                        if (deptID == "") {
                            deptID = departmentList[0].deptId.trim { it <= ' ' }
                        }
                        nvpList.add(NameValuePair("loginDeptId", deptID))
                    } else {
                        nvpList.add(NameValuePair("loginDeptId", deptID))
                    }


                    nvpList.add(NameValuePair("appCode", ConstDefine.AppCode.AGWMOBL))

                    val httpUrl = ConstDefine.OPA_GW_URL_LOGIN

                    val response = sendForm(baseDomain, httpUrl, nvpList, timeout)

                    if (response == null) {
                        basicResponse.statusCode = -1
                    } else {
                        basicResponse.statusCode = response.code
                        // A non-200 response is closed as soon as its code is recorded, so the
                        // else branch below needs no close of its own.
                        if (response.code != 200) response.close()
                    }

                    // From here on the reply handling, cookie copying and stored values match
                    // LoginTask.
                    if (response != null && response.code == 200) {
                        val resJson = response.body?.string()
                        tag = resJson

                        var jsonObj: JSONObject? = null
                        jsonObj = JSONObject(resJson)
                        val result = CommonUtil.jsonString(jsonObj, "result")
                        basicResponse.resultCode = result
                        basicResponse.resultMsg = CommonUtil.jsonString(jsonObj, "resultMsg")

                        parseLogin(resJson, basicResponse)

                        if ("00" == result) {
                            resultCode = successTag

                            val cookies = response.headers("Set-Cookie")

                            var sessionId = ""
                            var jSessionId = ""

                            val gwDomain = NAProperties.shared.gwDomain
                            val mobileDomain = NAProperties.shared.gwMobileDomain
                            writeLog(31, "gwDomain = $gwDomain")
                            writeLog(31, "mobileDomain = $mobileDomain")

                            if (cookies.isNotEmpty()) {
                                for (cook in cookies) {
                                    val cookie = cook.split(";".toRegex()).toTypedArray()

                                    for (co in cookie) {
                                        CookieManager.getInstance().setCookie(gwDomain, co)
                                        CookieManager.getInstance().setCookie(mobileDomain, co)
                                        if (co.contains("accessToken")) {
                                            sessionId = co
                                        }
                                        if (co.contains("JSESSIONID")) {
                                            jSessionId = co
                                        }
                                    }
                                }
                            }

                            // NAProperties 에 JSESSIONID, ACCESS_TOKEN 저장해 줌.
                            NAProperties.shared.accessToken = sessionId
                            NAProperties.shared.JSESSOINID = jSessionId
                            CookieManager.getInstance().flush()
                        }
                    } else {
                        // Reached for a null response or a non-200 code; both record "-15".
                        basicResponse.resultCode = "-15"
                    }
                } catch (e: UnknownHostException) {
                    resultCode = errorTag
                    basicResponse.statusCode = 1501
                    writeLog(1, "<<< response error : " + e)
                } catch (e: ConnectException) {
                    resultCode = errorTag
                    basicResponse.statusCode = 1502
                    writeLog(1, "<<< response error : " + e)
                } catch (e: Exception) {
                    resultCode = errorTag
                    basicResponse.resultCode = "99"
                    writeLog(1, "<<< response error : " + e)
                }

                return resultCode
            }

        }

        /**
         * Logs in with a certification token sent as JSON; on success it copies cookies and stores
         * the access token and JSESSIONID like the other two login tasks.
         */
        private class SignLogonTask(listener: ResultListener?) : HttpAsyncTaskBase(listener) {

            override fun doInBackground(vararg params: String?): Any? {
                val command = params[0]
                var domain = params[1]
                if (domain == null) {
                    domain = ""
                }
                var token = params[2]
                if (token == null) {
                    token = ""
                }

                val serverApi = ServerApi.getInstance()

                try {

                    // HTTP Post data전송
                    val httpUrl = ConstDefine.OPA_GW_URL_SIGN_LOGON
                    // The body is a JSON object with the single key "certifyToken", for example
                    // {"certifyToken":"abc"}.
                    val jBody = JSONObject()
                    jBody.put("certifyToken", token)

                    // postBody is called with the JSON text and the companion's JSON media type;
                    // its result is used without a null check.
                    val response = postBody(domain, httpUrl, jBody.toString(), instance.jsonMediaType)

                    // The HTTP code is recorded first and a non-200 response closed before the
                    // branch, so the else branch only records "-15".
                    basicResponse.statusCode = response.code
                    if (response.code != 200) response.close()

                    if (response.code == 200) {
                        val resJson = response.body?.string()
                        tag = resJson

                        var jsonObj: JSONObject? = null
                        jsonObj = JSONObject(resJson)
                        val result = CommonUtil.jsonString(jsonObj, "result")
                        basicResponse.resultCode = result
                        basicResponse.resultMsg = CommonUtil.jsonString(jsonObj, "resultMsg")

                        parseLogin(resJson, basicResponse)

                        // As in the other login tasks, success follows the local result taken from
                        // the "result" key.
                        if ("00" == result) {
                            resultCode = successTag

                            val cookies = response.headers("Set-Cookie")

                            var sessionId = ""
                            var jSessionId = ""

                            val gwDomain = NAProperties.shared.gwDomain
                            val mobileDomain = NAProperties.shared.gwMobileDomain
                            writeLog(31, "gwDomain = $gwDomain")
                            writeLog(31, "mobileDomain = $mobileDomain")

                            if (cookies.isNotEmpty()) {
                                for (cook in cookies) {
                                    val cookie = cook.split(";".toRegex()).toTypedArray()

                                    for (co in cookie) {
                                        CookieManager.getInstance().setCookie(gwDomain, co)
                                        CookieManager.getInstance().setCookie(mobileDomain, co)
                                        if (co.contains("accessToken")) {
                                            sessionId = co
                                        }
                                        if (co.contains("JSESSIONID")) {
                                            jSessionId = co
                                        }
                                    }
                                }
                            }

                            // NAProperties 에 JSESSIONID, ACCESS_TOKEN 저장해 줌.
                            NAProperties.shared.accessToken = sessionId
                            NAProperties.shared.JSESSOINID = jSessionId
                            CookieManager.getInstance().flush()
                        }
                    } else {
                        basicResponse.resultCode = "-15"
                    }
                } catch (e: UnknownHostException) {
                    resultCode = errorTag
                    basicResponse.statusCode = 1501
                    writeLog(1, "<<< response error : " + e)
                } catch (e: ConnectException) {
                    resultCode = errorTag
                    basicResponse.statusCode = 1502
                    writeLog(1, "<<< response error : " + e)
                } catch (e: Exception) {
                    resultCode = errorTag
                    basicResponse.resultCode = "99"
                    writeLog(1, "<<< response error : " + e)
                }

                return resultCode
            }

        }

        /**
         * Ends the web session; the cookie string read by logout is sent with the request through
         * postForm's cookie argument.
         */
        private class LogoutTask(listener: ResultListener?) : HttpAsyncTaskBase(listener) {

            override fun doInBackground(vararg params: String?): Any? {

                try {
                    val command = params[0]
                    val baseDomain = params[1]

                    val serverApi = ServerApi.getInstance()

                    // No form values are sent; params[2] supplies the session cookie string
                    // captured before the caller cleared cookies.
                    val response = postForm(baseDomain, ConstDefine.OPA_GW_URL_LOGOUT, null, cookie = params[2])

                    // A 200 reply counts as success without parsing the body; the text is only
                    // kept in tag.
                    if (response != null && response.code == 200) {
                        resultCode = successTag
                        val resJson = response.body?.string()
                        tag = resJson
                    } else {
                        response?.close()
                        basicResponse.resultCode = "-15"
                    }
                } catch (e: Exception) {
                    // Exceptions are only logged; resultCode and basicResponse stay as they were.
                    writeLog(1, "<<< response error : " + e)
                }

                return resultCode
            }

        }

        /**
         * Registers the device with the push server by a GET whose query carries the FCM token,
         * device data and notice settings.
         */
        private class PushLoginTask(listener: ResultListener?) : HttpAsyncTaskBase(listener) {

            override fun doInBackground(vararg params: String?): Any? {
                val command = params[0]
                val domain = params[1]
                val empId = params[2]
                val fcmToken = params[3]
                val appKindCd = params[4]
                val platformTypCd = params[5]
                val platformVer = params[6]
                val modelName = params[7]
                val lang = params[8]
                val noticeKind = params[9]
                val deviceStatus = params[10]

                val serverApi = ServerApi.getInstance()
                // loginResult and detailResponse are the same object, so the success check below
                // reads the values just parsed.
                val loginResult = detailResponse

                try {
                    // Only empId and fcmToken are URL-encoded; platform version, model, language,
                    // noticeKind and deviceStatus are appended as they are, and domain must
                    // already end with a query separator.
                    val strurl = domain + "empId=" + URLEncoder.encode(empId) + "&fcmToken=" + URLEncoder.encode(fcmToken) + "&appKindCd=" + appKindCd + "&platformTypCd=" + platformTypCd + "&platformVer=" + platformVer + "&modelName=" + modelName + "&lang=" + lang + "&noticeKind=" + noticeKind + "&deviceStatus=" + deviceStatus

                    val response = get(strurl)

                    if (response != null && response.code == 200) {
                        val resJson = response.body?.string() ?: ""
                        tag = resJson
                        // A body that is not valid JSON sets resultCode to an empty string, so the
                        // check below cannot pass and no exception reaches the retry.
                        try {
                            var jsonObj: JSONObject? = null
                            jsonObj = JSONObject(resJson)
                            loginResult.resultCode = CommonUtil.jsonString(jsonObj, "resultCode")
                            loginResult.resultMsg = CommonUtil.jsonString(jsonObj, "resultMsg")
                            loginResult.serverErrMsg = CommonUtil.jsonString(jsonObj, "serverErrMsg")
                            loginResult.gwVer = CommonUtil.jsonString(jsonObj, "gwVer")
                            loginResult.pushVer = CommonUtil.jsonString(jsonObj, "mPushVer")
                        } catch (e: Exception) {
                            writeLog(31, e.toString())
                            loginResult.resultCode = ""
                        }

                        // Only "1" counts as success for push login.
                        if ("1" == detailResponse.resultCode) {
                            resultCode = successTag
                        }
                    } else {
                        response?.close()
                    }

                } catch (e: Exception) {
                    writeLog(4, ">>> response error : " + e)
                    writeLog(4, ">>> 재요청")

                    try {
                        // As in PushSettingTask, the retry runs only when the first attempt threw
                        // and sends the request once more.
                        val call = client.newCall(request)
                        val response = call.execute()

                        if (response.code == 200) {
                            val resJson = response.body!!.string()
                            tag = resJson
                            try {
                                var jsonObj: JSONObject? = null
                                jsonObj = JSONObject(resJson)
                                loginResult.resultCode = CommonUtil.jsonString(jsonObj, "resultCode")
                                loginResult.resultMsg = CommonUtil.jsonString(jsonObj, "resultMsg")
                                loginResult.serverErrMsg = CommonUtil.jsonString(jsonObj, "serverErrMsg")
                                loginResult.gwVer = CommonUtil.jsonString(jsonObj, "gwVer")
                                loginResult.pushVer = CommonUtil.jsonString(jsonObj, "mPushVer")
                            } catch (e: Exception) {
                                writeLog(31, e.toString())
                                loginResult.resultCode = ""
                            }
                            if ("1" == detailResponse.resultCode) {
                                resultCode = successTag
                            }
                        } else {
                            response.close()
                        }
                    } catch (e1: Exception) {
                        writeLog(4, ">>> response error 2 : " + e1)
                    }

                }

                return resultCode
            }

        }

        /**
         * Unregisters the device from the push server with the same four query fields as
         * PushSettingTask; it changes no NAProperties values.
         */
        private class PushLogoutTask(listener: ResultListener?) : HttpAsyncTaskBase(listener) {

            override fun doInBackground(vararg params: String?): Any? {
                val command = params[0]
                val domain = params[1]
                val empId = params[2]
                val fcmToken = params[3]
                val appKindCd = params[4]
                val platformTypCd = params[5]

                val serverApi = ServerApi.getInstance()
                try {
                    // domain must already end with a query separator, because "empId=" is appended
                    // to it directly.
                    val strurl = domain + "empId=" + URLEncoder.encode(empId) + "&fcmToken=" + URLEncoder.encode(fcmToken) + "&appKindCd=" + appKindCd + "&platformTypCd=" + platformTypCd

                    val response = get(strurl)

                    if (response != null && response.code == 200) {
                        val resJson = response.body?.string() ?: ""
                        tag = resJson
                        try {
                            var jsonObj: JSONObject? = null
                            jsonObj = JSONObject(resJson)
                            detailResponse.resultCode = CommonUtil.jsonString(jsonObj, "resultCode")
                            detailResponse.resultMsg = CommonUtil.jsonString(jsonObj, "resultMsg")
                            detailResponse.serverErrMsg = CommonUtil.jsonString(jsonObj, "serverErrMsg")
                            detailResponse.gwVer = CommonUtil.jsonString(jsonObj, "gwVer")
                            detailResponse.pushVer = CommonUtil.jsonString(jsonObj, "mPushVer")
                        } catch (e: Exception) {
                            writeLog(31, e.toString())
                            detailResponse.resultCode = ""
                        }

                        // Only "1" counts as success; an unparsable body leaves an empty result
                        // code and resultCode unchanged.
                        if ("1" == detailResponse.resultCode) {
                            resultCode = successTag
                        }
                    } else {
                        response?.close()
                    }

                } catch (e: Exception) {
                    writeLog(4, ">>> response error : " + e)
                    writeLog(4, ">>> 재요청")

                    try {
                        // One retry with the stored request, reached only when the first attempt
                        // threw.
                        val call = client.newCall(request)
                        val response = call.execute()

                        if (response.code == 200) {
                            val resJson = response.body!!.string()
                            tag = resJson
                            try {
                                var jsonObj: JSONObject? = null
                                jsonObj = JSONObject(resJson)
                                detailResponse.resultCode = CommonUtil.jsonString(jsonObj, "resultCode")
                                detailResponse.resultMsg = CommonUtil.jsonString(jsonObj, "resultMsg")
                                detailResponse.serverErrMsg = CommonUtil.jsonString(jsonObj, "serverErrMsg")
                                detailResponse.gwVer = CommonUtil.jsonString(jsonObj, "gwVer")
                                detailResponse.pushVer = CommonUtil.jsonString(jsonObj, "mPushVer")
                            } catch (e: Exception) {
                                writeLog(31, e.toString())
                                detailResponse.resultCode = ""
                            }
                            if ("1" == detailResponse.resultCode) {
                                resultCode = successTag
                            }
                        } else {
                            response.close()
                        }
                    } catch (e1: Exception) {
                        writeLog(4, ">>> response error 2 : " + e1)
                    }

                }

                return resultCode
            }

        }

        /**
         * Sends the notice settings for this device to the push server and parses the reply into
         * detailResponse.
         */
        private class PushNotiTask(listener: ResultListener?) : HttpAsyncTaskBase(listener) {

            override fun doInBackground(vararg params: String?): Any? {
                val command = params[0]
                val domain = params[1]
                val empId = params[2]
                val fcmToken = params[3]
                val appKindCd = params[4]
                // noticeKind is read from index 5 and platformTypCd from 6, matching the order
                // built in requestPushNotiInfo rather than the order used by PushLoginTask.
                val noticeKind = params[5]
                val platformTypCd = params[6]
                val platformVer = params[7]
                val modelName = params[8]
                val lang = params[9]
                val deviceStatus = params[10]

                val serverApi = ServerApi.getInstance()
                val loginResult = detailResponse

                try {
                    // The query lists appKindCd before noticeKind, then platform and device
                    // details; only empId and fcmToken are URL-encoded.
                    val strurl = domain + "empId=" + URLEncoder.encode(empId) + "&fcmToken=" + URLEncoder.encode(fcmToken) + "&appKindCd=" + appKindCd + "&noticeKind=" + noticeKind + "&platformTypCd=" + platformTypCd + "&platformVer=" + platformVer + "&modelName=" + modelName + "&lang=" + lang + "&deviceStatus=" + deviceStatus

                    val response = get(strurl)

                    if (response != null && response.code == 200) {
                        val resJson = response.body?.string() ?: ""
                        tag = resJson
                        try {
                            var jsonObj: JSONObject? = null
                            jsonObj = JSONObject(resJson)
                            loginResult.resultCode = CommonUtil.jsonString(jsonObj, "resultCode")
                            loginResult.resultMsg = CommonUtil.jsonString(jsonObj, "resultMsg")
                            loginResult.serverErrMsg = CommonUtil.jsonString(jsonObj, "serverErrMsg")
                            loginResult.gwVer = CommonUtil.jsonString(jsonObj, "gwVer")
                            loginResult.pushVer = CommonUtil.jsonString(jsonObj, "mPushVer")
                        } catch (e: Exception) {
                            writeLog(31, e.toString())
                            loginResult.resultCode = ""
                        }

                        // The same detailResponse object has been filled, so a reply whose
                        // "resultCode" is "1" marks success.
                        if ("1" == detailResponse.resultCode) {
                            resultCode = successTag
                        }
                    } else {
                        response?.close()
                    }
                } catch (e: Exception) {
                    writeLog(4, ">>> response error : " + e)
                    writeLog(4, ">>> 재요청")

                    try {
                        // The retry mirrors the first attempt's parsing, including the empty
                        // result code on malformed JSON.
                        val call = client.newCall(request)
                        val response = call.execute()

                        if (response.code == 200) {
                            val resJson = response.body!!.string()
                            tag = resJson
                            try {
                                var jsonObj: JSONObject? = null
                                jsonObj = JSONObject(resJson)
                                loginResult.resultCode = CommonUtil.jsonString(jsonObj, "resultCode")
                                loginResult.resultMsg = CommonUtil.jsonString(jsonObj, "resultMsg")
                                loginResult.serverErrMsg = CommonUtil.jsonString(jsonObj, "serverErrMsg")
                                loginResult.gwVer = CommonUtil.jsonString(jsonObj, "gwVer")
                                loginResult.pushVer = CommonUtil.jsonString(jsonObj, "mPushVer")
                            } catch (e: Exception) {
                                writeLog(31, e.toString())
                                loginResult.resultCode = ""
                            }

                            if ("1" == detailResponse.resultCode) {
                                resultCode = successTag
                            }
                        } else {
                            response.close()
                        }
                    } catch (e1: Exception) {
                        writeLog(4, ">>> response error 2 : " + e1)
                    }

                }

                return resultCode
            }

        }

    }
}
