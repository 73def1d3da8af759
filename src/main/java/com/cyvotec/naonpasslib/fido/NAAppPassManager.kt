package com.cyvotec.naonpasslib.fido

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Handler
import com.cyvotec.naonpasslib.NAAppPassActivity
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.datastore.DomainSaveMethod
import com.cyvotec.naonpasslib.fido.datastore.EmpSaveMethod
import com.cyvotec.naonpasslib.fido.datastore.FIDO_ACTION
import com.cyvotec.naonpasslib.fido.datastore.FIDO_VERSION
import com.cyvotec.naonpasslib.fido.datastore.FidoError
import com.cyvotec.naonpasslib.fido.datastore.NAAppPassLibProperty
import com.cyvotec.naonpasslib.fido.datastore.SaveMethod
import com.cyvotec.naonpasslib.fido.gson.response.BaseResponse
import com.cyvotec.naonpasslib.fido.gson.response.RespAuthenticator
import com.cyvotec.naonpasslib.fido.gson.response.ResponseAuthResp
import com.cyvotec.naonpasslib.fido.gson.response.ResponseFacetIDs
import com.cyvotec.naonpasslib.fido.gson.response.ResponseRegAndAuth
import com.cyvotec.naonpasslib.fido.http.HttpConnectionListener
import com.cyvotec.naonpasslib.fido.http.NAFidoHttpOpenAPIManager
import com.cyvotec.naonpasslib.fido.http.RequestCreator
import com.cyvotec.naonpasslib.fido.http.ResponseInfo
import java.net.URL

/**
 * FIDO 인증 및 장치 인증 관련한 통신 라이브러리 클래스
 */
class NAAppPassManager(val context : Context) : HttpConnectionListener{

    companion object {

        private var instance: NAAppPassManager? = null

        /**
         * 1개의 [NAAppPassManager] 인스턴스를 반환한다.
         */
        fun getInstance(context : Context): NAAppPassManager {

            if (instance == null) {
                //시점 조절을 위해 중복 체크
                synchronized(NAAppPassManager::class.java) {
                    if (instance == null) {
                        //초기화를 한번만 해주기 위한 처리
                        instance = NAAppPassManager(context)
                    }
                }
            }
            return instance!!
        }

    }

    /**
     * Activty 처리
     */
    lateinit var listener : NAAppPassResult

    /**
     * 처리 결과 메시지를 전달하는 Handler
     */
    lateinit var handler : Handler

    /**
     * 정책이 존재하는 인증장치 리스트
     */
    var allowedAuthenticators = ArrayList<String>()

    /**
     * 사용자의 ID
     * 장치 인증 시 서버로부터 전달받은 장치들의 정보를 사용자의 로컬 저장소에 저장된
     * 장치 정보와 비교하여 처리할 때 사용된다.
     */
    private var userID : String = ""

    /**
     * 회사(그룹웨어)의 사용자의 ID
     * 장치 인증 시 서버로부터 전달받은 장치들의 정보를 사용자의 로컬 저장소에 저장된
     * 장치 정보와 비교하여 처리할 때 사용된다.
     */
    private var empID : String = ""

    /**
     * 회사(그룹웨어) URL.
     */
    var comanyURL: String = ""

    /**
     * 회사(그룹웨어) Port.
     */
    var port: String = ""

    /**
     * 로그 출력 여부.
     */
    var log: Boolean = _globalLog
        set(value) {
            field = value
            _globalLog = value
        }

    /**
     * 회사(그룹웨어) 프로젝트 APP 코드
     */
    var appCode: String = _globalAppCode
        set(value) {
            field = value
            _globalAppCode = value
        }

    /**
     * 인증장치로 전달하는 언어코드.<br>
     * ko, en, ja, cn, vi 중에서 설정 가능. 만약 ko, en, ja, cn, vi 외에 다른 언어가 설정된 경우 ko로 설정됨.<br>
     */
    var lang: String = "ko"
        set(value) {
            field = when (value) {
                "ko", "kr" -> "ko"
                "en" -> "en"
                "ja", "jp" -> "jp"
                "cn", "zh" -> "cn"
                "vi" -> "vi"
                else -> "ko"
            }
        }

    // ssl 적용 여부 (true = https, false = http)
    var isSsl: Boolean = false

    private val certificate : FidoCertificate = FidoCertificate

    lateinit var authenticatorInfo : AuthenticatorInfo

    // 서버 응답 정보
    var mResponseInfo: ResponseInfo = ResponseInfo()

    var saveMethod : SaveMethod = EmpSaveMethod()

    var version: FIDO_VERSION = FIDO_VERSION.EMPID
        set(version) {

            saveMethod = when (version) {
                FIDO_VERSION.DOMAIN -> DomainSaveMethod()
                else -> EmpSaveMethod()
            }

            NAFidoLog.logT("SET version = $version ${saveMethod}")

            field = version
        }

    /**
     * 페이스(facet) 리스트 처리
     *
     * @param trustedIdList
     * @return 허용되지 않는 facet 이면 true
     */
    private fun checkAllowedFacets(trustedIdList: List<String>?): Boolean {
        NAFidoLog.logT("checkAllowedFacets()")

        NAFidoLog.logT(">>> trustedIdList : ${trustedIdList}")

        if (trustedIdList == null) return false

        NAFidoLog.log(">>> getFacetID() : ${authenticatorInfo!!.getFacetID()}")
        NAFidoLog.log(
            ">>> trustedIdList.contains(mUserInfo.getFacetID()) = ${trustedIdList.contains(
                authenticatorInfo!!.getFacetID()
            )}"
        )

        return !(trustedIdList.contains(authenticatorInfo!!.getFacetID()))
    }

    /**
     * App ID 처리
     *
     * @return
     */
    private fun checkAppID(): String {
        var appID: String
        var company: String
        NAFidoLog.log("checkAppID()")
        appID = authenticatorInfo.appID
        company = comanyURL

        NAFidoLog.log("appID = $appID")
        NAFidoLog.log("company = $company")
        try {
            val appIDURL = URL(appID)
            NAFidoLog.log("appIDURL = ${appIDURL.host}")
            if (company.length > 0 && appIDURL.host != company) {
                appID = appID.replace(appIDURL.host, company)
                NAFidoLog.log("변경 appID = $appID")
            }
        } catch (e: Exception) {
            NAFidoLog.log(e.toString())
            return authenticatorInfo.appID
        }

        return appID
    }

    /**
     * 인증장치 리스트 처리
     *
     * @param responseInfo
     */
    private fun checkLocalAuthenticators(userID: String, empId: String, responseInfo: ResponseInfo): List<RespAuthenticator> {
        NAFidoLog.log("checkLocalAuthenticators()")
        val authenticators: List<RespAuthenticator> = responseInfo.authenticators as List<RespAuthenticator>
        val aaidList: ArrayList<RespAuthenticator> = ArrayList()
        val data = getLocalDataAll(userID, empId, responseInfo.fidoAAIDs)
        val removeList: MutableList<String> = ArrayList()
        NAFidoLog.log("서버 Authenticator = $authenticators")
        NAFidoLog.log("로컬 Authenticator = $data")
        var auth: RespAuthenticator
        val it: Iterator<RespAuthenticator> = data.iterator()
        while (it.hasNext()) {
            auth = it.next()
            if (authenticators.contains(auth)) {
                aaidList.add(auth)
            } else {
                removeList.add(auth.aaID)
            }
        }

        /**
         * 로컬에는 있지만 서버에서 삭제한 장치에 대해 로컬 데이터도 삭제에 대한 처리
         *
         */
        deleteLocalData(userID, empId, removeList)
        return aaidList;
    }

    /**
     * 정책 처리
     *
     * @param responseRegAndAuth
     * @return 처리 결과
     */
    private fun checkPolicy(responseRegAndAuth: ResponseRegAndAuth): Boolean {
        return (
                hasAllowedAuthenticators(responseRegAndAuth.getAcceptedAaids())
                    && checkRejectUserID(responseRegAndAuth.getRejectUserIds()))
    }

    /**
     * RegAndAuth 서버 응답 시에 전달되는 거부 User Id 리스트 처리
     *
     * @param rejectUserIdList 거부 User Id 리스트
     * @return 거부 여부 확인
     */
    private fun checkRejectUserID(rejectUserIdList: List<String>?): Boolean {
        NAFidoLog.logT("NAAppPassManager checkRejectUserID()")
        NAFidoLog.logT("checkRejectUserID getRejectUserIds = $rejectUserIdList")
        return when (rejectUserIdList) {
            null -> true
            else -> !rejectUserIdList.contains(authenticatorInfo.userID)
        }
    }

    /**
     * 요청에 대한 URL 반환.<br>
     * comanyURL 과 port가 설정되면 해당 값을 이용하여 URL을 생성하여 반환. 단 ssl 설정 여부에 따라 https 또는 http를 갖는다.<br>
     * comanyURL 만 설정되어 있다면 port값을 제외하고 URL을 생성하여 반환. 단 ssl 설정 여부에 따라 https 또는 http를 갖는다.<br>
     *
     * @param url
     * URL 뒷 부분
     * @return
     */
    private fun createUrl(url : String) : String{

        // port 설정 여부에 따라 분기
        val sPort = if(port.length == 0) "" else ":"+port
        return if(isSsl) "https://${comanyURL}${sPort}${url}" else "http://${comanyURL}${sPort}${url}"
    }

    /**
     * 사용자가 선언한 정책에 대한 성립 여부 확인
     *
     * @param acceptedAaidList
     * @return
     */
    private fun hasAllowedAuthenticators(acceptedAaidList: List<String>?): Boolean {
        NAFidoLog.logT("hasAllowedAuthenticators()")
        NAFidoLog.log(">>> acceptedAaidList : ${acceptedAaidList}")
        if (acceptedAaidList == null) return false
        getAvailableLocalAuthenticators()

        NAFidoLog.log(">>> allowedAuthenticators ${allowedAuthenticators}")
        NAFidoLog.log(">>> allowedAuthenticators.retainAll(acceptedAaidList) ${allowedAuthenticators.retainAll(acceptedAaidList)}")
        NAFidoLog.log(">>> 최종 allowedAuthenticators ${allowedAuthenticators}")

        // retainAll(List) : 교집합을 구하는 메서드
        allowedAuthenticators.retainAll(acceptedAaidList)
        return allowedAuthenticators.size > 0
    }

    /**
     * 사용자 인증 화면을 띄우고 인증 정보를 설정한다.
     *
     * @param activity
     * 화면을 띄우는 액티비티(Activity)
     * @param info
     * 인증장치를 통해 얻어진 응답을 저장 또는 로딩하기 위한 데이터를 갖고 있는 클래스
     * @param listener
     * 처리 결과를 반환하기 위한 결과 수신받을 리스너
     */
    fun authentication(activity: Activity, info: AuthenticatorInfo, listener : NAAppPassResult) {
        NAFidoLog.logT("NAAppPassManager authentication(...)")

        this.listener = listener

        val intent = Intent(activity, NAAppPassActivity::class.java)

        intent.setAction(FIDO_ACTION.authentication.getAction())

        activity.startActivity(intent)

        this.authenticatorInfo = info
        this.authenticatorInfo.loginInfo.gwDomain = comanyURL

        this.authenticatorInfo.request = FIDO_ACTION.authentication.getAction()
    }

    /**
     * 사용자 인증 요청
     * 등록된 사용자 정보를 이용하여 서버에게 인증을 요청한다.<br>
     */
    internal fun authentication()  {
        NAFidoLog.logT("NAAppPassManager authentication()")

        var result = loadLocalData()

        NAFidoLog.log(">>> 로컬 데이터 load = ${result}")

        val requestOpenAPI = NAFidoHttpOpenAPIManager()

        val url = createUrl("/ekp/service/openapi/IF_HAPP_FIDO_004_reqAuthentication")
        requestOpenAPI.requtestAuth(
            Operation.AUTH,
            url,
            RequestCreator.createAuthData(authenticatorInfo),
            this
        )
    }

    /**
     * PC 접속에 대한 인증
     *
     * 인증 정보를 설정하고 로컬 데이터를 읽은 후 인증 화면을 띄운다.<br>
     *
     * @param activity
     * 화면을 띄우는 액티비티(Activity)
     * @param info
     * 인증장치를 통해 얻어진 응답을 저장 또는 로딩하기 위한 데이터를 갖고 있는 클래스
     * @param listener
     * 처리 결과를 반환하기 위한 결과 수신받을 리스너
     */
    fun authenticationForPC(activity: Activity, info: AuthenticatorInfo, listener : NAAppPassResult) {
        NAFidoLog.logT("NAAppPassManager fromPC()")
        this.authenticatorInfo = info
        this.authenticatorInfo.loginInfo.gwDomain = comanyURL
        this.authenticatorInfo.request = FIDO_ACTION.authenticationForPC.getAction()
        this.listener = listener
        loadLocalData()

        val intent = Intent(activity, NAAppPassActivity::class.java)
        intent.setAction(FIDO_ACTION.authenticationForPC.getAction())
        activity.startActivity(intent)
    }

    /**
     * 인증에 대한 응답을 서버에 전송처리.<br>
     */
    internal fun authenticationResponse(aaID: String, result : NAAppPassResult? = null) {
        NAFidoLog.logT("NAAppPassManager authenticationResponse(...)")
        authenticatorInfo.aaID = aaID

        val requestOpenAPI = NAFidoHttpOpenAPIManager()

        val url = createUrl("/ekp/service/openapi/IF_HAPP_FIDO_005_reqAuthenticationResponse")
        requestOpenAPI.requtestAuthResponse(
            Operation.AUTH_RESPONSE,
            url,
            RequestCreator.createAuthResponseData(authenticatorInfo, saveMethod.getUserAAIDKey(authenticatorInfo)),
            this,
            result
        )
    }

    internal fun createCertificate(aaID : String): Boolean {
        return certificate.create(context, aaID)
    }

    /**
     * 등록된 인증장치의 해제 화면을 띄우고 인증 정보를 설정한다.
     *
     * @param activity
     * 화면을 띄우는 액티비티(Activity)
     * @param info
     * 인증장치를 통해 얻어진 응답을 저장 또는 로딩하기 위한 데이터를 갖고 있는 클래스
     * @param listener
     * 처리 결과를 반환하기 위한 결과 수신받을 리스너
     */
    fun deRegister(activity: Activity, info: AuthenticatorInfo, listener: NAAppPassResult) {
        NAFidoLog.logT("NAAppPassManager deRegister(...)")

        this.listener = listener

        val intent = Intent(activity, NAAppPassActivity::class.java)
        intent.setAction(FIDO_ACTION.deregister.getAction())

        activity.startActivity(intent)

        this.authenticatorInfo = info
        this.authenticatorInfo.loginInfo.gwDomain = comanyURL
        this.authenticatorInfo.request = FIDO_ACTION.deregister.getAction()
    }

    /**
     * 등록된 인증장치의 해제를 서버에 요청한다.
     */
    internal fun deRegister(result: NAAppPassResult? = null) {
        NAFidoLog.logT("NAAppPassManager deRegister()")

        val requestOpenAPI = NAFidoHttpOpenAPIManager()

        val url = createUrl("/ekp/service/openapi/IF_HAPP_FIDO_006_reqDeregister")
        requestOpenAPI.requtestDeReg(
            Operation.DEREG,
            url,
            RequestCreator.createDeRegData(authenticatorInfo),
            this,
            result
        )
    }

    internal fun deleteCertificate(aaID : String): Boolean {
        return certificate.delete(aaID)
    }

    /**
     * 로컬 데이터 삭제 처리
     */
    fun deleteLocalData(userID: String?, empId: String?, removeUserAAIDList: List<String>?) {

        NAFidoLog.logT("FidoCertificate deleteLocalData()")
        NAFidoLog.log("remove = $removeUserAAIDList")

        if (userID.isNullOrEmpty()) return
        if (empId.isNullOrEmpty()) return
        if (removeUserAAIDList.isNullOrEmpty()) return

        for (userAAID in removeUserAAIDList) {

            val data = AuthenticatorInfo()
            data.userID = userID
            data.empId = empId
            data.aaID = userAAID
            data.loginInfo.gwDomain = comanyURL
            saveMethod.deleteSEEDData(context, comanyURL, data)
            deleteCertificate(saveMethod.getUserAAIDKey(data))
        }

    }

    internal fun destroy() {
        instance = null
    }

    internal fun getAvailableLocalAuthenticators() {
        allowedAuthenticators.clear()
        if (isFingerprintAvaliable() != 0) {
            allowedAuthenticators.add("0000#0002")
        }
        allowedAuthenticators.add("0000#0004")
        allowedAuthenticators.add("0000#0008")
    }

    /**
     * 로컬 데이터 읽기 처리
     */
    fun getLocalDataAll(userID: String?, empId: String?, userAAIDList: List<String>?): List<RespAuthenticator> {

        NAFidoLog.logT("FidoCertificate getLocalDataAll()")

        val result = ArrayList<RespAuthenticator>()
        if (userID.isNullOrEmpty()) return result
        if (empId.isNullOrEmpty()) return result
        if (userAAIDList.isNullOrEmpty()) return result

        for (userAAID in userAAIDList) {
            val data  = AuthenticatorInfo()
            data.userID = userID
            data.empId = empId
            data.aaID = userAAID
            data.loginInfo.gwDomain = comanyURL
            saveMethod.loadSEEDData(context, comanyURL, "", data)

            result.add(RespAuthenticator(data.keyID, data.aaID))
        }

        NAFidoLog.log(">>> $result")
        return result
    }


    /**
     * 로그인 처리단계에서 사용된 정보 리스트를 반환 처리한다.
     *
     * @param context
     * 어플리케이션의 Context
     * @param domain
     * 회사의 도메인
     * @return 사용자의 회사도메인 사용자ID, 인증장치 유형
     */
    fun getLoginInfoList(context: Context, domain: String): List<FidoLoginInfo> {

        NAFidoLog.logT("NAAppPassManager getLoginInfoList()")
        NAFidoLog.logT("domain = $domain")

        val userKeySet: Set<String> = NAAppPassLibProperty.getPropertyStringSet(context, domain, domain)

        if (userKeySet.isEmpty()) {
            return emptyList()
        }
        NAFidoLog.log("userKeySet = $userKeySet")

        val loginInfoList: MutableList<FidoLoginInfo> = ArrayList(userKeySet.size)
        var info: AuthenticatorInfo

        for (key in userKeySet) {

            info = AuthenticatorInfo()
            saveMethod.loadSEEDData(context, domain, key, info)
            info.loginInfo.aaID = when {
                key.contains("0000#0002") -> "0000#0002"
                key.contains("0000#0008") -> "0000#0008"
                key.contains("0000#0004") -> "0000#0004"
                else -> {
                    ""
                }
            }
            loginInfoList.add(info.loginInfo)
        }
        return loginInfoList.toList()
    }

    /**
     * 도메인으로부터 등록된 인증장치 리스트 요청(API)
     *
     * 서버에서 받은 인증장치 중 로컬에 저장된 것만 걸러서 리스너로 반환한다.
     *
     * @param info
     * 인증장치를 통해 얻어진 응답을 저장 또는 로딩하기 위한 데이터를 갖고 있는 클래스
     * @param directListener
     * 처리 결과를 반환하기 위한 결과 수신받을 리스너
     */
    fun getRegisteredAuthenticators(info: AuthenticatorInfo, directListener : NAAppPassAuthenticatorResult) {

        NAFidoLog.logT("NAAppPassManager getRegisteredAuthenticators()")

        this.userID = info.userID
        this.empID = info.empId

        val requestOpenAPI = NAFidoHttpOpenAPIManager()

        val url = createUrl("/ekp/service/openapi/IF_HAPP_FIDO_009_getAuthenticators")
        // 10 : 등록된 인증장치 조회 요청 코드
        requestOpenAPI.getAuthenticators(
            10,
            url,
            RequestCreator.createGetAuthenticatorData(info),
            this,
            directListener
        )
    }

    internal fun getUserAAIDKey(): String {
        return saveMethod.getUserAAIDKey(authenticatorInfo)
    }

    internal fun initailize() {

    }

    /**
     * Fido 사용 가능 여부 확인<br>
     * Fido 장치 인증은 Android 6.0 이상부터 가능하다.
     *
     * @return Fido 사용 가능 여부
     */
    fun isFidoAvaliable(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }

    /**
     * Fingerprint 사용 가능 여부 확인
     *
     * @return 가능상태 코드<br>
     * 0 : Fingerprint 사용 불가능 상태 <br>
     * 1 : Fingerprint 사용은 가능하지만 등록된 Finger가 없는 상태 <br>
     * 2 : Fingerprint 사용 가능하고 등록된 Finger도 있는 상태
     */
    fun isFingerprintAvaliable(): Int {
        var state = 0 // FP 사용 불가능 상태
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val fingerprintManager = context
                .getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager
            if (fingerprintManager != null) {
                if (fingerprintManager.isHardwareDetected) {
                    state = 1 // FP 초기상태 (사용은 가능하지만 등록된 Finger가 없음)
                    if (fingerprintManager.hasEnrolledFingerprints()) {
                        state = 2 // Fp 사용 가능하고 등록된 Finger도 있음
                    }
                }
            }
        }
        return state
    }

    /**
     * 로컬 데이터 읽기 처리
     */
    internal fun loadLocalData(aaID: String = this.authenticatorInfo.aaID): Boolean {

        authenticatorInfo.aaID = aaID
        authenticatorInfo.loginInfo.gwDomain = comanyURL

        return saveMethod.loadSEEDData(context, comanyURL, "", authenticatorInfo)
    }

    override fun onHttpRequestSuccess(responseInfo: ResponseInfo, command: Int, baseResponse: BaseResponse, result: NAAppPassResult?) {

        NAFidoLog.logT("NAAppPassManager onHttpRequestSuccess()")
        mResponseInfo = responseInfo

        when (command) {
            Operation.REG -> {
                NAFidoLog.log(">>> Operation.REG")

                if (baseResponse is ResponseRegAndAuth) {
                    NAFidoLog.log(">>> responseRegAndAuth : $baseResponse")
                    authenticatorInfo.appID = baseResponse.appID
                    authenticatorInfo.token = baseResponse.token
                    authenticatorInfo.loginIdType = baseResponse.loginIdType
                    val policyResult = checkPolicy(baseResponse)
                    if (!policyResult) {
                        NAFidoLog.log(">>> 허용되지 않는 기기, 아이디, 인증장치 입니다.")
                        mResponseInfo.setFidoError(FidoError.OX1100)
                        // 17 : 실패 처리 메시지
                        handler.sendEmptyMessage(17)
                        return
                    }
                }
                val requestOpenAPI = NAFidoHttpOpenAPIManager()
                val url = checkAppID()
                requestOpenAPI.requtestFacetIDLists(
                    Operation.REG_FACETLIST,
                    url,
                    RequestCreator.createFacetIDListData(authenticatorInfo),
                    this
                )
            }

            Operation.REG_FACETLIST -> {
                NAFidoLog.log(">>> Operation.REG_FACETLIST")

                if (baseResponse is ResponseFacetIDs) {

                    val result = checkAllowedFacets(baseResponse.getTrustedFacetIDs())

                    if (result) {
                        NAFidoLog.log(">>> 허용가능한 FacetId가 아닙니다.")
                        mResponseInfo.setFidoError(FidoError.OX1100)
                        handler.sendEmptyMessage(17)
                        return
                    }
                }
                // 다음 단계 메시지를 1초 후 전달
                handler.sendEmptyMessageDelayed(1, 1000L)
            }

            Operation.REG_RESPONSE -> {
                NAFidoLog.log(">>> Operation.REG_RESPONSE")
                if (result != null) {
                    result.success(FidoError.OX0000.getCodeText(), responseInfo)
                }
            }

            Operation.AUTH -> {
                NAFidoLog.log(">>> Operation.AUTH")
                if (baseResponse is ResponseRegAndAuth) {
                        authenticatorInfo.appID = baseResponse.appID
                        authenticatorInfo.token = baseResponse.token
                        val policyResult: Boolean = checkPolicy(baseResponse)
                        if (!policyResult) {
                            NAFidoLog.log(">>> 허용되지 않는 기기, 아이디, 인증장치 입니다.")
                            mResponseInfo.setFidoError(FidoError.OX1100)
                            handler.sendEmptyMessage(17)
                            return
                        }
                }
                val requestOpenAPI = NAFidoHttpOpenAPIManager()
                val url = checkAppID()
                requestOpenAPI.requtestFacetIDLists(
                    Operation.AUTH_FACETLIST,
                    url,
                    RequestCreator.createFacetIDListData(authenticatorInfo),
                    this
                )
            }

            Operation.AUTH_FACETLIST -> {
                NAFidoLog.log(">>> Operation.AUTH_FACETLIST")

                if (baseResponse is ResponseFacetIDs) {
                    val result = checkAllowedFacets(baseResponse.getTrustedFacetIDs())
                    if (result) {
                        NAFidoLog.log(">>> 허용가능한 FacetId가 아닙니다.")
                        mResponseInfo.setFidoError(FidoError.OX1100)
                        handler.sendEmptyMessage(17)
                        return
                    }
                }

                if (authenticatorInfo.request == FIDO_ACTION.authenticationForPC.getAction()) {
                    handler.sendEmptyMessageDelayed(1, 1000L)
                } else {
                    if (authenticatorInfo.aaID.isEmpty()) {
                        handler.sendEmptyMessageDelayed(1, 1000L)
                    } else {
                        handler.sendEmptyMessageDelayed(8, 1000L)
                    }
                }
            }

            Operation.AUTH_RESPONSE -> {
                NAFidoLog.log(">>> Operation.AUTH_RESPONSE")
                if (baseResponse is ResponseAuthResp) {
                    authenticatorInfo.token = baseResponse.token
                    NAFidoLog.log(">>> token received")
                }

                if (result != null) {
                    result.success(FidoError.OX0000.getCodeText(), responseInfo)
                }
            }
            Operation.DEREG -> {
                NAFidoLog.log(">>> Operation.DEREG")
                if (result != null) {
                    result.success(FidoError.OX0000.getCodeText(), responseInfo)
                }
            }
        }
    }


    override fun onHttpRequestSuccess(responseInfo: ResponseInfo, result: NAAppPassAuthenticatorResult?) {
        
        NAFidoLog.log(">>> Operation.GETAUTHENTICATORS_COMPLETE")
        if (result != null) {
            result.success(FidoError.OX0000.getCodeText(), checkLocalAuthenticators(userID, empID, responseInfo), responseInfo.fidoAAIDs)
        }
    }

    override fun onHttpRequestError(responseInfo: ResponseInfo, command: Int, baseResponse: BaseResponse, result: NAAppPassResult?) {
        NAFidoLog.logT("NAAppPassManager onHttpRequestError()")
        NAFidoLog.log(">>> command : $command")
        NAFidoLog.log(">>> statusCode : ${responseInfo.statusCode}")
        mResponseInfo = responseInfo

        if  (responseInfo.statusCode != 200 && responseInfo.fidoError == null) {
            responseInfo.fidoError = FidoError.OX9998
        }

        when(command) {
            Operation.REG -> {
                NAFidoLog.log(">>> Operation.REG")
                handler.sendEmptyMessage(17)
            }
            else -> {
                if (result != null) {
                    result.fail(FidoError.OX9999.getCodeText(), responseInfo)
                } else {
                    handler.sendEmptyMessage(17)
                }
                NAFidoLog.log(">>> Operation.else")
            }
        }
    }

    override fun onHttpRequestError(responseInfo: ResponseInfo, result: NAAppPassAuthenticatorResult?) {
        NAFidoLog.log(">>> Operation.GETAUTHENTICATORS")
        if (result != null) {
            result.fail(FidoError.OX9999.getCodeText(), responseInfo)
        }
    }

    /**
     * 사용자 등록 화면을 띄우고 인증 정보를 설정한다.
     *
     * @param activity
     * 화면을 띄우는 액티비티(Activity)
     * @param info
     * 인증장치를 통해 얻어진 응답을 저장 또는 로딩하기 위한 데이터를 갖고 있는 클래스
     * @param listener
     * 처리 결과를 반환하기 위한 결과 수신받을 리스너
     */
    fun register(activity: Activity, info: AuthenticatorInfo, listener : NAAppPassResult) {
        NAFidoLog.logT("NAAppPassManager register(...)")
        this.listener = listener

        val intent = Intent(activity, NAAppPassActivity::class.java)
        intent.setAction(FIDO_ACTION.register.getAction())

        activity.startActivity(intent)

        this.authenticatorInfo = info
        this.authenticatorInfo.loginInfo.gwDomain = comanyURL

        this.authenticatorInfo.request = FIDO_ACTION.register.getAction()
    }

    /**
     * 사용자 등록 요청
     * 설정된 사용자 정보를 이용하여 서버에게 등록을 요청한다.
     */
    internal fun register()  {
        NAFidoLog.logT("NAAppPassManager register()")

        val requestOpenAPI = NAFidoHttpOpenAPIManager()
        val url = createUrl("/ekp/service/openapi/IF_HAPP_FIDO_001_reqRegister")
        requestOpenAPI.requtestReg(
            Operation.REG,
            url,
            RequestCreator.createRegData(authenticatorInfo),
            this
        )
    }

    /**
     * 등록에 대한 응답을 서버에 전송처리.<br>
     */
    internal fun registerResponse(aaID: String, result : NAAppPassResult? = null) {
        NAFidoLog.logT("NAAppPassManager registerResponse(...)")
        authenticatorInfo.aaID = aaID

        val requestOpenAPI = NAFidoHttpOpenAPIManager()
        val url = createUrl("/ekp/service/openapi/IF_HAPP_FIDO_002_reqRegisterResponse")
        requestOpenAPI.requtestRegResponse(
            Operation.REG_RESPONSE,
            url,
            RequestCreator.createRegResponseData(authenticatorInfo, saveMethod.getUserAAIDKey(authenticatorInfo)),
            this,
            result
        )
    }

    /**
     * facetId 리스트 처리 요청
     */
    internal fun reqFacetIDLists() {

        NAFidoLog.logT("NAAppPassManager reqFacetIDLists()")
        val requestOpenAPI = NAFidoHttpOpenAPIManager()
        val url = checkAppID()
        requestOpenAPI.requtestFacetIDLists(
            Operation.AUTH_FACETLIST,
            url,
            RequestCreator.createFacetIDListData(authenticatorInfo),
            this
        )
    }

    /**
     * 로컬 데이터 저장 처리
     */
    internal fun saveLocalData(): Boolean {
        return saveMethod.saveSEEDData(context, comanyURL, authenticatorInfo)
    }

    /**
     * 사용자 API 서버 호출 결과에 대한 인터페이스 클래스.<br>
     */
    interface NAAppPassResult {
        /**
         * 성공적으로 수신된 경우 처리하는 메서드
         *
         * @param result
         * 결과 코드 문자열
         */
        fun success(result: String, responseInfo: ResponseInfo)

        /**
         * API 서버 호출이 실패한 경우 처리하는 메서드
         *
         * @param result
         * 결과 코드 문자열
         */
        fun fail(result: String, responseInfo: ResponseInfo)
    }

    interface NAAppPassAuthenticatorResult {
        /**
         * 성공적으로 수신된 경우 처리하는 메서드
         *
         * @param result
         * 결과 코드 문자열
         */
        fun success(result: String, respAuthenticatorList: List<RespAuthenticator>, fidoAAIDList: List<String>)

        /**
         * API 서버 호출이 실패한 경우 처리하는 메서드
         *
         * @param result
         * 결과 코드 문자열
         */
        fun fail(result: String, responseInfo: ResponseInfo)
    }

}
