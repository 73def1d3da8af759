/*
 * Runs the login screen, from the intro layout through ID/password or biometric (FIDO) login to
 * the main tab. onInitialize resets the session fields in NAProperties.shared, fills the form from
 * stored values and handles the logout reason. It then goes through consent and permissions and
 * calls startLoginDelayed, which leads to startLogin. startLogin fetches the language list if none
 * is stored, then the company/department list. The department handler picks a department, requests
 * mobile image info, and either runs processAutoLogin or first loads the device's registered
 * authenticators. ID/password success goes through requestM2ndAuth, while FIDO success goes
 * straight to goToMain. The flags isLoginRequested and isNowAutoLoginProcess, plus the shared
 * NADataStore.shared.departmentList, decide whether each step runs or stops early.
 */
package com.cyvotec.gwoneui.main

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import com.cyvotec.framework.FrameworkUtils
import com.cyvotec.framework.widget.NAButton
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.components.BaseFragment
import com.cyvotec.gwoneui.components.CEditText
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.LoginMainViewType
import com.cyvotec.gwoneui.datastore.LoginMethodType
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.NATransition
import com.cyvotec.gwoneui.datastore.mobileImage.MobileImageInfoMaganger
import com.cyvotec.gwoneui.dialog.AffiliateSelectDialog
import com.cyvotec.gwoneui.dialog.DialogListener
import com.cyvotec.gwoneui.filedownload.FileDownloadItem
import com.cyvotec.gwoneui.filedownload.FileDownloadManager
import com.cyvotec.gwoneui.helper.DisplayUtil
import com.cyvotec.gwoneui.helper.SessionManager
import com.cyvotec.gwoneui.helper.checkAllPermissions
import com.cyvotec.gwoneui.helper.logDebug
import com.cyvotec.gwoneui.helper.requestPermissionsFromFragment
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.http.ServerResponseInfo
import com.cyvotec.gwoneui.http.ResultListenerAdapter
import com.cyvotec.gwoneui.http.ServerApi
import com.cyvotec.gwoneui.tab.MainTabFragment
import com.cyvotec.gwoneui.push.DoNotDisturbScheduler
import com.cyvotec.gwoneui.push.NACustomDataInfo
import com.cyvotec.gwoneui.push.NAFcmPushData
import com.cyvotec.gwoneui.push.PushManager
import com.cyvotec.naonpasslib.fido.AuthenticatorInfo
import com.cyvotec.naonpasslib.fido.FidoLoginInfo
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.common.DeviceUtil
import com.cyvotec.naonpasslib.fido.gson.response.RespAuthenticator
import com.cyvotec.naonpasslib.fido.http.ResponseInfo
import kr.co.cyvotec.util.CommonUtil
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * 로그인 프래그먼트 (NALoginView)
 * ID/PW 로그인, 생체인증(FIDO) 로그인, 자동 로그인을 처리한다.
 */
class LoginFragment : BaseFragment() , View.OnClickListener, DialogListener, ResultCallback, PermissionConsentFragment.ConsentListener {

    /**
     * Every lateinit view field here is assigned in onCreateView; reading one before the view has
     * been created throws UninitializedPropertyAccessException.
     */
    lateinit var launcherCopyright: ImageView
    lateinit var loginLogo: ImageView
    lateinit var loginFormRoot: ConstraintLayout
    lateinit var autologinRoot: LinearLayout
    lateinit var loginFidoSelectRoot: LinearLayout
    lateinit var loginFidoSelectText: TextView
    lateinit var loginAuthGroup: LinearLayout
    lateinit var loginFidoAuthGroup: View
    lateinit var loginFidoAuthImage: ImageView
    lateinit var loginFidoAuthText: TextView
    lateinit var appVersion: TextView
    /**
     * Copied from the "logoutResult" argument in onInitialize, where it picks which logout branch
     * runs; a missing argument reads as 0.
     */
    private var logoutResult: Int = 0
    /**
     * Set from the "isLogoutStatus" argument; while true, processAutoLogin never takes the
     * biometric auto-login branch. onResult clears it when the user picks a biometric method.
     */
    private var isLogoutStatus: Boolean = false
    /**
     * Taken from customData.isFidoAuth of the stored push in processAutoLogin; when true,
     * biometric login goes through checkFidoPcAuthPush instead of the registered-authenticator
     * lookup.
     */
    private var fcmPushPending = false
    // true: 언어목록, 계열사겸직자목록을 모두 받은 경우
    private var isLoginRequested: Boolean = false
    /**
     * When true, processAutoLogin stops at its second guard and only prompts for input. It is set
     * right before each auto-login attempt and on logout entry, so one screen visit makes at most
     * one attempt until onResult or an authenticator lookup failure clears it.
     */
    var isNowAutoLoginProcess: Boolean = false
    /**
     * Holds the custom data of the push that led to this login; assigned together with fcmPushData
     * in processAutoLogin.
     */
    private var customDataInfo: NACustomDataInfo? = null
    /**
     * Non-null whenever fcmPushPending is true, because both are assigned from the same push in
     * processAutoLogin before the biometric branch reads it with !!.
     */
    private var fcmPushData: NAFcmPushData? = null
    lateinit var loginAffiliates: TextView
    lateinit var loginId: CEditText
    lateinit var loginPw: CEditText
    lateinit var loginBtn: NAButton
    lateinit var autologinBtn: Button
    lateinit var autologinText: TextView
    lateinit var loginSetting: ImageView
    lateinit var loginLauncherRoot: View
    lateinit var launcherCenterLogo: ImageView
    /**
     * Rebuilt from scratch on each mobile image info success and handed to
     * FileDownloadManager.startDownload; it contains only images whose local copy is missing or
     * whose hash differs.
     */
    val downloadList: ArrayList<FileDownloadItem> = ArrayList()
    /**
     * Used as the alert text for GW_MOBILE_JWT_ERROR logouts. Bundle.getString with a default
     * returns "" when the argument is absent or null, so create(jwtErrorMessage = null) gives an
     * empty message and no alert.
     */
    private var jwtErrorMessage: String = ""
    /**
     * Holds the aaID of each authenticator the pass manager reports for this device.
     * requestGetAuthenticator and the biometric auto-login branch replace it on success.
     * processAutoLogin checks the stored gwLoginMethod against it, and requestAuth passes it as
     * the allowed list.
     */
    var authenticatorIds: ArrayList<String> = ArrayList()
    /**
     * Replaced along with authenticatorIds on each successful authenticator lookup; within this
     * class it is only written to the log.
     */
    private var serverAAIDs: List<String> = emptyList()
    // 입력된 비밀번호를 SHA256 으로 변환해야 하는지 여부
    private var encryptPassword: Boolean = true

    /**
     * 언어 리스트 TR Callback
     */
    private val languageListCallback: ResultListenerAdapter = object : ResultListenerAdapter() {
        // On success the language list step is done and handleResponseSuccessLanguageList decides
        // whether to continue into startLogin.
        override fun onSuccess(responseInfo: ServerResponseInfo) {
            handleResponseSuccessLanguageList()
        }

        // The error handler shows the server message or a default text, clears the stored ID,
        // password and auto login, and returns to the form.
        override fun onError(responseInfo: ServerResponseInfo) {
            handleResponseErrorLanguageList(responseInfo)
        }
    }

    /**
     * 로그인 정보(계열사/부서 목록) TR Callback
     */
    private val loginInfoCallback: ResultListenerAdapter = object : ResultListenerAdapter() {
        // Success moves on to department selection and the image and auto-login steps; errors
        // reset the form.
        override fun onSuccess(responseInfo: ServerResponseInfo) {
            handleResponseSuccessDeptInfo()
        }

        override fun onError(responseInfo: ServerResponseInfo) {
            handleResponseErrorLoginInfo(responseInfo)
        }
    }

    /**
     * 로그인 TR Callback
     */
    val loginCallback: ResultListenerAdapter = object : ResultListenerAdapter() {
        // Shared by the login button and ID/password auto login. Success does not enter the main
        // screen directly, and errors go to the same handler that fidoLoginCallback uses.
        override fun onSuccess(responseInfo: ServerResponseInfo) {
            requestM2ndAuth()
        }

        override fun onError(responseInfo: ServerResponseInfo) {
            handleResponseErrorLogin(responseInfo)
        }
    }

    /**
     * FIDO 인증서버를 통한 로그인 TR Callback
     */
    val fidoLoginCallback: ResultListenerAdapter = object : ResultListenerAdapter() {
        // Used by requestAuth, by the push-driven biometric path and by the registration check in
        // handleLoginResponseSuccess. Success skips the secure cert config step that ID/password
        // login goes through.
        override fun onSuccess(responseInfo: ServerResponseInfo) {
            handleResponseSuccessLoginFido()
        }

        override fun onError(responseInfo: ServerResponseInfo) {
            handleResponseErrorLogin(responseInfo)
        }
    }

    /**
     * 모바일 이미지 정보 TR Callback
     */
    private val mobileImageCallback: ResultListenerAdapter = object : ResultListenerAdapter() {
        // On error the bundled drawables and white backgrounds (or stored colours) are shown
        // instead of downloaded images.
        override fun onSuccess(responseInfo: ServerResponseInfo) {
            handleResponseSuccessMobileImageInfo()
        }

        override fun onError(responseInfo: ServerResponseInfo) {
            handleResponseErrorMobileImageInfo()
        }
    }

    override fun onInitialize() {
        // Without arguments the three fields keep their defaults: false, 0 and "".
        arguments?.let { args ->
            isLogoutStatus = args.getBoolean("isLogoutStatus", false)
            logoutResult = args.getInt("logoutResult", 0)
            jwtErrorMessage = args.getString("jwtErrorMessage", "")
        }

        // 로그인 관련 상태 초기화
        NAProperties.shared.gwIpBlocking = false
        // These session values are cleared on every entry to this screen, so nothing from an
        // earlier session counts as logged in while the new login runs.
        NAProperties.shared.secuCertUseYn = false
        NAProperties.shared.sessionExfired = false
        NAProperties.shared.isLogin = false
        NAProperties.shared.secuCertURL = ""
        NAProperties.shared.JSESSOINID = ""
        NAProperties.shared.accessToken = ""

        // startLogin returns early while this list is non-empty, so clearing it here makes the
        // first startLogin fetch the company/department list again.
        NADataStore.shared.departmentList.clear()

        // languageList 로드
        val ds = NADataStore.shared
        ds.loadLanguageInfo()

        // Mobile Image 정보 로드 및 화면에 적용
        updateDefaultMobileImage()
        // Applied right after the images, from the same locally stored mobile image info, before
        // any server refresh arrives.
        applyBackgroundColors()

        val unSelectColor = parentResources.getColor(R.color.skin_btn_unselect_color)
        val nonColor = parentResources.getColor(R.color.skin_color_00)
        val scale = viewController.resources.displayMetrics.density
        // Converts dp to pixels with rounding. At density 3.0, hpadding = (8 × 3 + 0.5) → 24 px
        // and rpadding = (22 × 3 + 0.5) → 66 px. The same padding is used for the affiliates label
        // and both input fields.
        val hpadding = (8 * scale + 0.5f).toInt()
        val rpadding = (22 * scale + 0.5f).toInt()

        // The sizes are applied with COMPLEX_UNIT_PX, so they are already pixel values.
        // secondarySize is used for the fields and the auto-login text, primarySize for the login
        // button.
        val textSizes = DisplayUtil.getTextSizes(viewController)

        // 부서 선택 부분
        loginAffiliates.setPadding(hpadding, 0, rpadding, 0)
        loginAffiliates.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizes.secondarySize)

        // ID 입력 부분
        loginId.setSingleLine(true)
        loginId.setHint(getParentString(R.string.Login_ID))
        loginId.setInnerPadding(hpadding, 0, rpadding, 0)
        loginId.setText(NAProperties.shared.userId)
        loginId.editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizes.secondarySize)
        // Plain text with no suggestions, so the keyboard does not offer or learn user IDs.
        loginId.editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

        // password 입력 부분
        loginPw.setSingleLine(true)
        loginPw.setPasswordMode()
        loginPw.setHint(getParentString(R.string.Login_Password))
        loginPw.setInnerPadding(hpadding, 0, rpadding, 0)
        loginPw.editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizes.secondarySize)

        // focus 변화 감지
        loginId.setFocusListener(EditTextListener(0, this))
        loginPw.setFocusListener(EditTextListener(1, this))

        // 로그인 버튼
        loginBtn.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSizes.primarySize)
        loginBtn.setPressedColor(unSelectColor)
        loginBtn.setNormalColor(nonColor)
        loginBtn.isSelected = false

        // 자동 로그인 버튼
        autologinBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizes.secondarySize)

        // 로그인 방법 선택
        loginFidoSelectText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizes.secondarySize)

        // App Version
        appVersion.text = "Ver.3.0.12_80 (GW Ver.7.1.2)"

        // With auto login the password field holds the stored value, and encryptPassword = false
        // makes handleLoginResponseSuccess store that text as it is instead of hashing it a second
        // time.
        if (NAProperties.shared.autoLogin) {
            // 저장된 비밀번호는 이미 SHA256 값임
            encryptPassword = false
            loginPw.setText(NAProperties.shared.password)
            autologinBtn.isSelected = true
        } else {
            encryptPassword = true
            loginPw.setText("")
            autologinBtn.isSelected = false
        }

        // Every click listener points to onClick, which branches on the view id.
        loginSetting.setOnClickListener(this@LoginFragment)
        loginAffiliates.setOnClickListener(this@LoginFragment)
        loginBtn.setOnClickListener(this@LoginFragment)
        autologinBtn.setOnClickListener(this@LoginFragment)
        autologinText.setOnClickListener(this@LoginFragment)
        loginFidoSelectRoot.setOnClickListener(this@LoginFragment)
        loginFidoAuthImage.setOnClickListener(this@LoginFragment)

        // After a logout, isNowAutoLoginProcess is set so that processAutoLogin stops early.
        // Reason codes APP_LOGOUT and GW_MOBILE_JWT_ERROR also drop the saved password and auto
        // login. GW_SESSION_TIMEOUT and APP_SESSION_TIMEOUT keep them and only show a message. Any other code, including the default -1 from create,
        // shows nothing.
        if (isLogoutStatus) {

            writeLog(31, "logoutStatus = " + isLogoutStatus)
            isNowAutoLoginProcess = true

            // 로그아웃 사유별 메시지 처리
            val logoutMessage: String = when (logoutResult) {
                ConstDefine.LogoutResult.APP_LOGOUT -> {
                    writeLog(2, "LogoutResult.APP_LOGOUT")
                    loginPw.setText("")
                    NAProperties.shared.password = ""
                    autologinBtn.isSelected = false
                    NAProperties.shared.autoLogin = false
                    ""  // 로그아웃 메시지 없음
                }

                ConstDefine.LogoutResult.GW_SESSION_TIMEOUT -> {
                    writeLog(2, "GW_SESSION_TIMEOUT")
                    getParentString(R.string.login_gw_session_timeout_logout_2)
                }

                ConstDefine.LogoutResult.APP_SESSION_TIMEOUT -> {
                    writeLog(2, "APP_SESSION_TIMEOUT")
                    getParentString(R.string.login_app_session_timeout_logout)
                }

                ConstDefine.LogoutResult.GW_MOBILE_JWT_ERROR -> {
                    writeLog(2, "LogoutResult.GW_MOBILE_JWT_ERROR")
                    loginPw.setText("")
                    NAProperties.shared.password = ""
                    autologinBtn.isSelected = false
                    NAProperties.shared.autoLogin = false
                    // An empty jwtErrorMessage shows no alert here, but the saved password and
                    // auto login are dropped all the same.
                    jwtErrorMessage
                }

                else -> {
                    ""  // 기타 사유
                }
            }

            // 로그아웃 메시지 표시
            if (logoutMessage.isNotEmpty()) {
                // The alert is only shown; the permission and login steps below still run right
                // after it.
                SessionManager.showAlert(viewController, getParentString(R.string.Information), logoutMessage)
            }
        }

        // Three outcomes: all permissions already granted records consent and starts; earlier
        // consent without the permissions asks for them; otherwise the consent screen opens and
        // its answer arrives in onConsentChanged.
        if (checkAllPermissions(viewController)) {
            NAProperties.shared.personalInfoConsent = true
            checkPermissionsAndStart()
        } else {
            if (NAProperties.shared.personalInfoConsent) {
                checkPermissionsAndStart()
            } else {
                // 권한 안내 화면 표시
                val vc = viewController
                val bundle = Bundle()
                bundle.putString("viewTag", "NAPermissionInfoView")
                bundle.putString("status", DispStatus.permission.name)
                bundle.putString("transition", NATransition.bottomToTop.name)
                val fragment = PermissionConsentFragment()
                fragment.arguments = bundle
                fragment.setConsentListener(this@LoginFragment)
                vc.showFragment(fragment)
            }
        }

    }

    /**
     * 권한 체크 후 로그인 시작
     * 권한이 허용되어 있으면 startLoginDelayed()를 호출
     */
    private fun checkPermissionsAndStart() {
        // When this returns false nothing starts here; onRequestPermissionsResult with request
        // code 9000 calls startLoginDelayed once every permission is granted.
        if (requestPermissionsFromFragment(viewController, this)) {
            startLoginDelayed()
        }
    }

    /**
     * 일정 딜레이 후 로그인 프로세스 시작
     */
    fun startLoginDelayed() {
        val handler = viewController.handler
        // LoginCheckRunnable runs 300 ms later on the activity's handler: login settings without a
        // server, the form without an ID, else startLogin.
        handler.postDelayed(LoginCheckRunnable(handler, this), 300L)
    }

    /**
     * 자동 로그인 가능 여부(autoLoginYN)에 따라 자동로그인 UI 노출 처리
     */
    private fun updateAutoLoginView() {
        // When the server does not allow auto login, the stored autoLogin flag is cleared too, so
        // the ID/password auto-login branch in processAutoLogin cannot run for this user.
        if (!NAProperties.shared.autoLoginYN) {
            autologinRoot.visibility = View.GONE
            autologinBtn.isEnabled = false
            autologinBtn.isSelected = false
            NAProperties.shared.autoLogin = false
        } else {
            autologinRoot.visibility = View.VISIBLE
            autologinBtn.isEnabled = true
        }
    }

    /**
     * 프래그먼트 뷰 생성 - content_login.xml 인플레이션 및 위젯 참조 획득
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Only inflates the layout and looks up widgets; all state set-up happens in onInitialize.
        val view = inflater.inflate(R.layout.content_login, container, false)

        loginAffiliates = view.findViewById(R.id.login_affiliates)
        loginId = view.findViewById(R.id.login_id)
        loginPw = view.findViewById(R.id.login_pw)
        loginBtn = view.findViewById(R.id.login_btn)
        autologinBtn = view.findViewById(R.id.login_autologin_checkbox)
        autologinText = view.findViewById(R.id.login_autologin_text)
        loginSetting = view.findViewById(R.id.login_setting)
        loginLauncherRoot = view.findViewById(R.id.login_launcher_root)
        launcherCenterLogo = view.findViewById(R.id.launcher_center_logo)
        launcherCopyright = view.findViewById(R.id.launcher_copyright)
        loginLogo = view.findViewById(R.id.login_logo)
        loginFidoSelectText = view.findViewById(R.id.login_fido_select_text)
        view.findViewById<ImageView>(R.id.login_fido_arrow)
        loginFormRoot = view.findViewById(R.id.LLLoginFormMain)
        autologinRoot = view.findViewById(R.id.login_autologin_root)
        loginFidoSelectRoot = view.findViewById(R.id.login_fido_select_root)
        loginAuthGroup = view.findViewById(R.id.login_auth_group)
        loginFidoAuthGroup = view.findViewById(R.id.login_fido_auth_group)
        loginFidoAuthImage = view.findViewById(R.id.login_fido_auth_image)
        loginFidoAuthText = view.findViewById(R.id.login_fido_auth_text)
        appVersion = view.findViewById(R.id.login_app_version)
        return view
    }


    /**
     * Mobile Image 정보 로드 후 배경 색상 적용
     */
    private fun applyBackgroundColors() {
        // Loads the stored mobile image info again on every call. Without it, both the intro and
        // login roots are painted white.
        MobileImageInfoMaganger.getInstance().loadMobileImageInfo()
        val mobileImageInfoManager = MobileImageInfoMaganger.getInstance()
        if (mobileImageInfoManager.isMobileImageInfoExsit) {
            // 인트로 배경 색상 적용
            applyBackgroundColor("INTRO_BG_COLOR")
            // 로그인 배경 색상 적용
            applyBackgroundColor("LOGIN_BG_COLOR")
        } else {
            loginLauncherRoot.setBackgroundColor(Color.WHITE)
            loginFormRoot.setBackgroundColor(Color.WHITE)
        }
    }

    /**
     * MobileImageInfoMaganger 에서 Color 정보를 읽어서 화면에 적용한다. (색상 정보는 별도의 다운로드 없이 바로 적용)
     *
     * @param str 이미지 타입 ("INTRO_BG_COLOR" or "LOGIN_BG_COLOR")
     */
    private fun applyBackgroundColor(str: String) {
        // A null colour for the key leaves that root's current background untouched. A non-null
        // value goes through Color.parseColor, so it must be a colour string such as "#RRGGBB".
        val colorText = MobileImageInfoMaganger.getInstance().findColor(str)
        if (colorText != null) {
            val color = Color.parseColor(colorText)
            if ("INTRO_BG_COLOR" == str) {
                loginLauncherRoot.setBackgroundColor(color)
            } else if ("LOGIN_BG_COLOR" == str) {
                loginFormRoot.setBackgroundColor(color)
            }
        }
    }

    /**
     * 인트로 화면, 로그인 화면에서 사용하는 이미지 보여주기
     */
    private fun updateDefaultMobileImage() {

        writeLog(2, "updateDefaultMobileImage")

        // With stored info, each entry's file is tried from ConstDefine.mobileImagePath, and the
        // bundled drawables are not set. An entry whose file does not exist yet leaves that view's
        // current image in place.
        MobileImageInfoMaganger.getInstance().loadMobileImageInfo()
        val mobileImageInfoManager = MobileImageInfoMaganger.getInstance()
        if (mobileImageInfoManager.isMobileImageInfoExsit) {
            val mobileImageInfo = MobileImageInfoMaganger.getInstance().mobileImageInfo

            if (mobileImageInfo != null) {
                for (keyId in mobileImageInfo.imageInfoList.keys) {
                    val imageInfo = mobileImageInfo.imageInfoList[keyId]
                    if (imageInfo != null) {
                        // For example, an entry with fileName "logo.png" is read from
                        // mobileImagePath + "/logo.png".
                        val filePath = ConstDefine.mobileImagePath + "/" + imageInfo.fileName
                        writeLog(31, "filePath : $filePath")
                        val useCode = imageInfo.useCode
                        applyMobileImage(filePath, useCode)
                    }
                }
            }
        } else {

            // 인트로 화면 설정
            launcherCenterLogo.setImageResource(R.drawable.intro_center_logo)
            launcherCopyright.setImageResource(R.drawable.intro_bottom_copyright)

            // 로그인 화면 설정
            loginLogo.setImageResource(R.drawable.login_logo)
        }

    }


    /**
     * 로컬에 저장된 이미지를 조회하여 화면에 적용한다.
     *
     * @param filePath 파일 경로
     * @param useCode  사용 코드
     */
    fun applyMobileImage(filePath: String, useCode: String) {
        // BitmapFactory.decodeFile returns null for a missing or undecodable file, and an unknown
        // useCode matches no view; in both cases nothing changes.
        val bitmap = BitmapFactory.decodeFile(filePath)
        if (bitmap != null) {
            if ("INTRO_CENTER_LOGO" == useCode) {
                launcherCenterLogo.setImageBitmap(bitmap)
            } else if ("INTRO_BOTTOM_COPYRIGHT" == useCode) {
                launcherCopyright.setImageBitmap(bitmap)
            } else if ("LOGIN_LOGO" == useCode) {
                loginLogo.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * 생체인증 영역 높이를 화면 높이에 맞게 조정
     */
    private fun updateFidoAuthGroupHeight() {
        // Sizes the biometric area to fill the space from its own top down to the bottom of the
        // screen, minus the app version text and the status bar.
        val config = parentResources.configuration
        val params = loginFidoAuthGroup.layoutParams

        val metrics = DisplayMetrics()
        viewController.windowManager.defaultDisplay.getMetrics(metrics)
        val screenHeight = metrics.heightPixels
        val resources = viewController.resources

        // The status bar height comes from the system dimen "status_bar_height"; if the identifier
        // is not found it counts as 0.
        val resourcesId = resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusHeight = if (resourcesId > 0) resources.getDimensionPixelSize(resourcesId) else 0

        // Read before the post, so this is 0 if the version text has not been laid out yet.
        val appVerHeight = appVersion.height

        loginFidoAuthGroup.post {
            // 배치가 끝난 뒤에야 y 값을 얻을 수 있음
            val topMargin = loginFidoAuthGroup.y

            // A y of 0 or less means the group has not been placed below anything yet, so the
            // current height is kept.
            if (topMargin <= 0) {
                return@post
            }

            val orientation = config.orientation

            // In landscape a minimum height applies. For example, with screenHeight 1000, y 700
            // and a minimum of 400, 1000 < 1100, so the height becomes 400 and the version and
            // status bar heights are not subtracted.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                val minExtend = parentResources.getDimensionPixelSize(R.dimen.login_fido_auth_group_height_land)
                // 남은 높이가 최소값보다 작으면 최소값으로 처리
                if (screenHeight.toFloat() >= (minExtend + topMargin)) {
                    params.height = (screenHeight.toFloat() - topMargin).toInt() - appVerHeight - statusHeight
                } else {
                    params.height = minExtend
                }
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // In portrait, with screenHeight 2000, y 1200, version text 60 and status bar 80,
                // the height is 2000 − 1200 − 60 − 80 = 660. Other orientations leave params
                // unchanged before reassigning them.
                params.height = (screenHeight.toFloat() - topMargin).toInt() - appVerHeight - statusHeight
            }

            loginFidoAuthGroup.layoutParams = params
        }
    }

    /**
     * 기기 로테이션 시 대응 - 레이아웃 갱신
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The height depends on screen height and orientation, so it is recomputed after every
        // configuration change.
        updateFidoAuthGroupHeight()
    }

    /**
     * 뒤로가기 처리 - 로그인 화면에서는 앱 종료
     */
    override fun handleBackPressed() {
        // The login screen is the root, so back closes the whole activity rather than popping a
        // fragment.
        viewController.finish()
    }


    /**
     * 기기 권한 요청 결과 수신 콜백 - 모든 권한 허용 여부 판단 및 처리
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only request code 9000 is handled. Results are checked in order and the first denied
        // permission ends the method. An empty result array, as when the request is cancelled,
        // skips the loop and still starts login.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        writeLog(31, viewTag + " onRequestPermissionsResult requestCode = " + requestCode)
        if (requestCode == 9000) {
            var i = 0
            val l = permissions.size
            while (i < l) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

                    // 다시 묻지 않기를 선택한 경우 안내 후 처리
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(viewController, permissions[i])) {
                        viewController.showConfirm(
                            getParentString(R.string.Information),
                            getParentString(R.string.permission_deny),
                            Runnable { checkPermissionsAndStart() },
                            Runnable { viewController.finish() },
                            false
                        )
                    } else {
                        viewController.finish()
                    }
                    return

                }
                i++
            }
            // 권한 승인 완료
            startLoginDelayed()
        }
    }

    override fun onClosed() {
    }

    /**
     * [PermissionConsentFragment.ConsentListener]
     * 동의 시 동의 여부를 저장하고 권한 체크 후 로그인 진행, 미동의 시 앱 종료
     */
    override fun onConsentChanged(consented: Boolean) {
        // Consent is stored before the permission request, so a later visit with missing
        // permissions skips the consent screen and asks for permissions directly.
        if (consented) {
            NAProperties.shared.personalInfoConsent = true
            checkPermissionsAndStart()
        } else {
            handleBackPressed()
        }
    }

    /**
     * [ResultCallback]
     * - 로그인 방법 선택 결과 처리
     * - aaID 가 있으면 선택된 생체인증 수단으로 로그인 재시도, 없으면 로그인 정보 초기화
     */
    override fun onResult(authInfo: Map<String, Any?>) {
        // Receives the login method chosen in LoginMethodPopup. The map must hold a FidoLoginInfo
        // under "loginInfo"; a missing or different value makes the cast throw.
        writeLog(31, "selectLoginMethod() authInfo = $authInfo")

        val loginInfo: FidoLoginInfo = authInfo["loginInfo"] as FidoLoginInfo

        // A non-empty aaID starts biometric login. "0000#0004", for example, switches the layout
        // to bio_passcode. An aaID outside the three listed values changes no layout but is still
        // stored as gwLoginMethod below.
        if (loginInfo.aaID != "") {
            when (loginInfo.aaID) {
                "0000#0002" -> {
                    NAProperties.shared.gwLoginMethod = "0000#0002"
                    setLoginMethodType(LoginMethodType.bio_fingerprint)
                }

                "0000#0004" -> {
                    NAProperties.shared.gwLoginMethod = "0000#0004"
                    setLoginMethodType(LoginMethodType.bio_passcode)
                }

                "0000#0008" -> {
                    NAProperties.shared.gwLoginMethod = "0000#0008"
                    setLoginMethodType(LoginMethodType.bio_pattern)
                }
            }
            NAProperties.shared.fidoSelectInit = ConstDefine.FidoMode.BIOMETRICS

            // Clearing the list, isNowAutoLoginProcess and isLogoutStatus lets startLogin fetch
            // departments again. It also lets processAutoLogin run its biometric branch afterwards
            // instead of stopping at its guards.
            NADataStore.shared.departmentList.clear()
            isNowAutoLoginProcess = false
            isLogoutStatus = false

            // The chosen login info is applied before gwLoginMethod is written again from its
            // aaID, so the aaID is the value that gets saved.
            NAProperties.shared.updateFidoLoginInfo(loginInfo)

            NAProperties.shared.gwLoginMethod = loginInfo.aaID

            // 생체인증 사용 여부
            NAProperties.shared.autoLoginFido = true

            NAProperties.shared.saveLoginInfo()

            // 유저아이디 복원 후 로그인 시작
            loginId.setText(loginInfo.userId)

            // startLogin leads to the company list and handleResponseSuccessDeptInfo, which
            // continues toward biometric auto login for this user.
            startLogin()
        } else {
            // An empty aaID resets to ID/password login. The stored user profile, password,
            // domains and screen indexes are cleared, and fidoSelectInit becomes ID_PW unless it
            // is still INIT.
            if (NAProperties.shared.fidoSelectInit != ConstDefine.FidoMode.INIT) {
                NAProperties.shared.fidoSelectInit = ConstDefine.FidoMode.ID_PW
            }
            NAProperties.shared.gwLoginMethod = ""
            NAProperties.shared.autoLoginFido = false
            clearLoginPassword()
            NAProperties.shared.saveLoginInfo()
            NAMainViewManager.getInstance().hideProgressBar()
            hideKeyboard()
            isLoginRequested = false
            isNowAutoLoginProcess = false
            setLoginAffiliatesVisible(false)
            loginId.setText("")
            loginPw.setText("")
            autologinBtn.isSelected = false

            NAProperties.shared.userId = ""
            NAProperties.shared.password = ""
            NAProperties.shared.empId = ""
            NAProperties.shared.cmpId = ""
            NAProperties.shared.deptId = ""
            NAProperties.shared.autoLogin = false
            NAProperties.shared.gwMobilePushDomain = ""
            NAProperties.shared.gwMobileDomain = ""
            // Skin, start and shortcut screen indexes fall back to 0 along with the rest of the
            // user's stored settings.
            NAProperties.shared.skinColorIndex = 0
            NAProperties.shared.startScreenIndex = 0
            NAProperties.shared.shortcutScreenIndex = 0
            NAProperties.shared.gwLoginMethod = ""
            NAProperties.shared.deptName = ""
            if (NAProperties.shared.fidoSelectInit != ConstDefine.FidoMode.INIT) {
                NAProperties.shared.fidoSelectInit = ConstDefine.FidoMode.ID_PW
            }

            NADataStore.shared.departmentList.clear()
            setLoginMethodType(LoginMethodType.idpw)
            // After the reset, focus goes to the empty ID field so the user can type a new ID.
            loginId.requestFocus()
        }
    }

    /**
     * [DialogListener]
     * - 0: 부서 선택 결과 반영 후 등록된 인증 수단 확인
     * - 6: 저장된 로그인 방법으로 화면 설정
     * - 8: 아이디/비밀번호 로그인 화면 전환
     */
    override fun onDialogAction(action: Int, data: Any?) {
        // Action 0 re-applies NAProperties.shared.deptId through updateAffiliate, reconfigures the
        // pass manager only when gwDomain is set, and reloads authenticators. An empty
        // authenticator list forces the ID/password layout, and a non-empty list leaves the layout
        // as it is.
        writeLog(31, "onSelect $action")
        when (action) {
            0 -> {
                updateAffiliate(NAProperties.shared.deptId)
                if (!TextUtils.isEmpty(NAProperties.shared.gwDomain)) {
                    NAMainViewManager.parantVC.configureAppPass()
                }
                requestGetAuthenticator { authenticator ->
                    if (authenticator.isEmpty()) {
                        setLoginMethodType(LoginMethodType.idpw)
                    }
                }
            }

            6 -> {
                // Maps the stored method to a layout; an empty or unknown gwLoginMethod falls back
                // to idpw.
                val loginMethodType = when (NAProperties.shared.gwLoginMethod) {
                    "0000#0008" -> LoginMethodType.bio_pattern
                    "0000#0004" -> LoginMethodType.bio_passcode
                    "0000#0002" -> LoginMethodType.bio_fingerprint
                    else -> LoginMethodType.idpw
                }
                setLoginMethodType(loginMethodType)
            }

            8 -> {
                setLoginMethodType(LoginMethodType.idpw)
            }
        }
    }

    /**
     * 모바일 이미지 정보 수신 응답 처리 - 로컬 이미지와 해시를 비교하여 다운로드 대상 결정
     */
    private fun handleResponseSuccessMobileImageInfo() {
        // Decides, image by image, whether to download or show the local file. A missing file is
        // downloaded. An existing file is kept when the SHA-1 of its first bytes matches
        // imageInfo.hash. If reading the file fails, it is neither queued nor hashed;
        // applyMobileImage just tries to decode it.
        writeLog(2, "responseSuccessMobileImageInfo")
        downloadList.clear()
        val mobileImageInfo = MobileImageInfoMaganger.getInstance().mobileImageInfo
        if (mobileImageInfo != null) {
            val imageInfoList = mobileImageInfo.imageInfoList
            if (imageInfoList != null) {
                for (keyId in imageInfoList.keys) {
                    val imageInfo = imageInfoList[keyId]
                    if (imageInfo != null) {
                        writeLog(31, "imageInfo = $imageInfo")

                        val filePath = ConstDefine.mobileImagePath + "/" + imageInfo.fileName
                        writeLog(31, "filePath = " + filePath)
                        var isFiledownload: Boolean = false
                        if (CommonUtil.isFileExist(null, filePath)) {
                            var imageData: ByteArray?
                            try {
                                val file = File(filePath)
                                if (file.exists()) {
                                    val fin = FileInputStream(file)
                                    val b = ByteArray(fin.available())
                                    fin.read(b)
                                    fin.close()
                                    imageData = b
                                } else {
                                    imageData = null
                                }
                            } catch (e: java.lang.Exception) {
                                imageData = null
                            }

                            writeLog(31, "imageData = $imageData")

                            if (imageData != null) {
                                // 앞부분 최대 2048 바이트의 SHA-1 값으로 비교
                                val HASH_SIZE = 2048
                                // Only a prefix is hashed: a 500-byte file hashes all 500 bytes,
                                // while a 10,000-byte file hashes only its first 2048.
                                var hash_size = HASH_SIZE
                                if (imageData.size < HASH_SIZE) {
                                    hash_size = imageData.size
                                }

                                var localHashValue: String? = null

                                if (hash_size <= imageData.size) {
                                    val temp = imageData.copyOf(hash_size)

                                    try {
                                        val sha = MessageDigest.getInstance("SHA-1")
                                        sha.update(temp)
                                        val hash = sha.digest()
                                        val hexValue = StringBuilder()
                                        for (j in hash.indices) {
                                            // Masking with 0xFF makes the signed byte unsigned, so
                                            // −1 becomes "ff" rather than "ffffffff". The 20-byte
                                            // SHA-1 becomes a 40-character lowercase hex string.
                                            val b = hash[j].toInt() and 0xFF
                                            hexValue.append(String.format("%02x", b))
                                        }
                                        localHashValue = hexValue.toString()
                                    } catch (e: NoSuchAlgorithmException) {
                                        localHashValue = null
                                    }
                                }
                                writeLog(31, "localHash = $localHashValue")
                                writeLog(31, "imageInfo.hash = " + imageInfo.hash)
                                // The comparison is an exact string match, so the server hash must
                                // be lowercase hex of the same prefix. A null local hash differs
                                // from any non-null server hash and forces a download.
                                isFiledownload = imageInfo.hash != localHashValue
                                writeLog(31, "isFiledownload = $isFiledownload")
                            }
                        } else {
                            isFiledownload = true
                        }
                        // Queued items carry the useCode as title and target mobileImagePath,
                        // where updateDefaultMobileImage looks for them on a later visit.
                        if (isFiledownload) {
                            val item: FileDownloadItem = FileDownloadItem()
                            val fileName = imageInfo.fileName
                            item.title = imageInfo.useCode
                            item.fileName = fileName
                            item.url = imageInfo.url
                            item.extension = imageInfo.getFileExtention(fileName)
                            item.directory = ConstDefine.mobileImagePath

                            downloadList.add(item)
                            writeLog(31, "downloadList = $downloadList")
                        } else {
                            applyMobileImage(filePath, imageInfo.useCode)
                        }
                    }
                }
            }
        }
        writeLog(31, "Logo downloadList = $downloadList")
        writeLog(31, "downloadList size = " + downloadList.size)
        // Background colours need no download, so they are applied at once from the same info.
        applyBackgroundColors()

        // startDownload is called even when no image needs downloading; progress is reported to
        // DownloadProgressListener.
        val fileDownloadManager = FileDownloadManager(context)
        fileDownloadManager.setDownloadProgressListener(DownloadProgressListener(this@LoginFragment))
        fileDownloadManager.startDownload(downloadList)
    }

    /**
     * 모바일 이미지 정보 수신 에러 응답 처리 - Default 이미지 설정
     */
    private fun handleResponseErrorMobileImageInfo() {
        writeLog(2, "responseErrorMobileImageInfo")

        // Falls back to what is stored locally, or to the bundled drawables and white backgrounds
        // when no info is stored.
        updateDefaultMobileImage()
        applyBackgroundColors()
    }

    /**
     * 로그인 정보 수신 에러 응답 처리 - 에러 메시지를 표시하고 로그인 화면 복원
     */
    private fun handleResponseErrorLoginInfo(responseInfo: ServerResponseInfo) {
        // When isKisaIssue is set, the form is shown again but the typed ID, password and
        // auto-login flag are kept.
        if (responseInfo.isKisaIssue) {
            setLoginAffiliatesVisible(false)
            setLoginMainViewLayout(LoginMainViewType.login)
            return
        }

        val errorMessage: String
        val message: String? = responseInfo.resultMsg

        // Both a null and an empty resultMsg use the default server error text.
        if (message == null || message == "") {
            errorMessage = getParentString(R.string.error_default_server_message)
        } else {
            errorMessage = message
        }

        setLoginAffiliatesVisible(false)
        updateAutoLoginView()
        setLoginMainViewLayout(LoginMainViewType.login)

        // The error is only shown when an ID was typed; with an empty ID the form just reappears.
        if (loginId.editText.length() > 0) {
            viewController.showMessage(getParentString(R.string.Information), errorMessage)
        }

        // The ID is cleared along with the password, so the next attempt starts from an empty
        // form.
        loginId.setText("")
        loginPw.setText("")
        autologinBtn.isSelected = false
        NAProperties.shared.userId = ""
        NAProperties.shared.password = ""
        NAProperties.shared.autoLogin = false
        loginId.editText?.requestFocus()
    }

    /**
     * 언어 리스트 수신 에러 응답 처리 - 에러 메시지를 표시하고 로그인 화면 복원
     */
    private fun handleResponseErrorLanguageList(responseInfo: ServerResponseInfo) {
        writeLog(2, "responseErrorLanguageList")
        val errorMessage: String
        val message = responseInfo.resultMsg

        if (message == null || message.length == 0) {
            errorMessage = getParentString(R.string.error_default_server_message)
        } else {
            errorMessage = message
        }

        // Hides the progress bar first, then shows the form and the message.
        NAMainViewManager.getInstance().hideProgressBar()

        setLoginMainViewLayout(LoginMainViewType.login)
        viewController.showMessage(getParentString(R.string.Information), errorMessage)

        loginId.setText("")
        loginPw.setText("")
        autologinBtn.isSelected = false
        NAProperties.shared.userId = ""
        NAProperties.shared.password = ""
        NAProperties.shared.autoLogin = false
        loginId.editText?.requestFocus()
    }

    /**
     * 로그인/FIDO 로그인 에러 응답 처리 - 결과 코드별 메시지 표시 후 인증정보 초기화
     */
    private fun handleResponseErrorLogin(responseInfo: ServerResponseInfo) {
        // Result codes are checked before HTTP status codes. For example, resultCode "03" or "04"
        // opens the password-expired flow, statusCode 503 with any other code shows server_error,
        // and 1502 shows the connection message that opens login settings.
        writeLog(31, "responseErrorLogin")
        loginId.hideKeyboard(context)
        loginPw.hideKeyboard(context)
        setLoginMainViewLayout(LoginMainViewType.login)

        val resultMsg = responseInfo.resultMsg
        val resultCode = responseInfo.resultCode
        val message = if (resultMsg == null || resultMsg == "") {
            getParentString(R.string.error_default_server_message)
        } else {
            resultMsg
        }

        if (resultCode == "-1" || resultCode == "-13") {
            viewController.showMessage(getParentString(R.string.Information), getParentString(R.string.error_not_found_loginreqpage))
        } else if (resultCode == "-14") {
            viewController.showMessage(getParentString(R.string.Information), getParentString(R.string.login_error_incorrect_idorpass))
        } else if (resultCode == "02") {
            viewController.showMessage(getParentString(R.string.Information), getParentString(R.string.login_error_not_groupware_user))
        } else if (resultCode == "03") {
            showPasswordExpired(message)
        } else if (resultCode == "04") {
            showPasswordExpired(message)
        } else if (resultCode == "81") {
            viewController.showMessage(getParentString(R.string.Information), message)
        } else if (resultCode == "82") {
            viewController.showMessage(getParentString(R.string.Information), message)
        } else if (responseInfo.statusCode == 1502) {
            viewController.showMessage(
                getParentString(R.string.Information),
                getParentString(R.string.error_connection_message),
                Runnable { showLoginSettings() },
                false
            )
        } else if (responseInfo.statusCode == 1501) {
            viewController.showMessage(
                getParentString(R.string.Information),
                getParentString(R.string.domain_error),
                Runnable { showLoginSettings() }
            )
        } else if (responseInfo.statusCode >= 500) {
            viewController.showMessage(getParentString(R.string.Information), getParentString(R.string.server_error))
        } else {
            viewController.showMessage(getParentString(R.string.Information), message)
        }

        // Every error branch ends by clearing ID, password and auto login and hiding the
        // affiliates label. showPasswordExpired has already captured the ID before this runs.
        writeLog(31, "로그인실패시 인증정보 초기화")
        loginId.setText("")
        loginPw.setText("")
        NAProperties.shared.userId = ""
        NAProperties.shared.password = ""
        autologinBtn.isSelected = false
        NAProperties.shared.autoLogin = false
        setLoginAffiliatesVisible(false)
        loginId.editText?.requestFocus()
    }

    /**
     * 보안인증 설정 에러 응답 처리 - 메시지 표시 후 비밀번호/자동로그인 초기화
     */
    fun handleResponseSecuCertConfig(responseInfo: ServerResponseInfo) {
        // Handles a failed secure cert config request. Unlike a login error, the ID and the
        // affiliates label are kept, and only the password and auto login are dropped.
        writeLog(31, "responseSecuCertConfig")
        loginId.hideKeyboard(context)
        loginPw.hideKeyboard(context)
        setLoginMainViewLayout(LoginMainViewType.login)

        val message = responseInfo.resultMsg
        val errorMessage = if (message == null || message.length == 0) {
            getParentString(R.string.error_default_server_message)
        } else {
            message
        }
        viewController.showMessage(getParentString(R.string.Information), errorMessage)

        loginPw.setText("")
        autologinBtn.isSelected = false
        NAProperties.shared.password = ""
        NAProperties.shared.autoLogin = false
    }

    /**
     * 부서 정보 수신 성공 응답 처리 - 저장된 로그인 정보 반영 후 모바일 이미지 정보 요청 및 자동 로그인 진행
     */
    private fun handleResponseSuccessDeptInfo() {
        val ds = NADataStore.shared
        val dept = ds.findDepartment(NAProperties.shared.deptId)
        // A stored deptId missing from the new list is cleared. With more than one department auto
        // login is also turned off; with zero or one it stays as it was.
        if (dept == null) {
            NAProperties.shared.deptId = ""

            if (NADataStore.shared.departmentList.size > 1) {
                NAProperties.shared.autoLogin = false
            }
        }

        // 저장된 로그인 정보 조회
        val loginInfo = NAProperties.shared.findLoginInfo(NAProperties.shared.gwDomain, loginId.text.toString())

        // A saved login's deptId wins over the current one. An empty deptId makes updateAffiliate
        // pick the first department.
        updateAffiliate(loginInfo?.deptId ?: NAProperties.shared.deptId)

        // 저장된 정보가 현재 회사/부서/아이디와 일치할 경우에만 LoginInfo 설정
        if (loginInfo != null) {
            writeLog(31, "updateLoginInfo()")
            writeLog(31, "LoginInfo    cmpId = " + loginInfo.cmpId + ", deptId = " + loginInfo.deptId + ", userId = " + loginInfo.userId)
            writeLog(31, "NAProperties cmpId = " + NAProperties.shared.cmpId + ", deptId = " + NAProperties.shared.deptId + ", userId = " + NAProperties.shared.userId)
            writeLog(31, "NAProperties userId = " + NAProperties.shared.userId + ", Input userId = " + loginId.text)

            val loginIdInput = loginId.text.toString()
            // The saved login info is used only when company, department and the typed ID all
            // match the current values.
            if (loginInfo.cmpId == NAProperties.shared.cmpId && loginInfo.deptId == NAProperties.shared.deptId && loginInfo.userId == loginIdInput) {
                writeLog(31, "저장된 userInfo 정보로 설정")

                NAProperties.shared.updateLoginInfo(loginInfo)

                // The saved method decides both fidoSelectInit and the layout. An unknown or empty
                // method falls back to ID/password, keeping INIT if it is INIT.
                when (loginInfo.gwLoginMethod) {
                    "0000#0002" -> {
                        NAProperties.shared.fidoSelectInit = ConstDefine.FidoMode.BIOMETRICS
                        NAProperties.shared.gwLoginMethod = "0000#0002"
                        setLoginMethodType(LoginMethodType.bio_fingerprint)
                    }

                    "0000#0004" -> {
                        NAProperties.shared.fidoSelectInit = ConstDefine.FidoMode.BIOMETRICS
                        NAProperties.shared.gwLoginMethod = "0000#0004"
                        setLoginMethodType(LoginMethodType.bio_passcode)
                    }

                    "0000#0008" -> {
                        NAProperties.shared.fidoSelectInit = ConstDefine.FidoMode.BIOMETRICS
                        NAProperties.shared.gwLoginMethod = "0000#0008"
                        setLoginMethodType(LoginMethodType.bio_pattern)
                    }

                    else -> {
                        if (NAProperties.shared.fidoSelectInit != ConstDefine.FidoMode.INIT) {
                            NAProperties.shared.fidoSelectInit = ConstDefine.FidoMode.ID_PW
                        }
                        NAProperties.shared.gwLoginMethod = ""
                        setLoginMethodType(LoginMethodType.idpw)
                    }
                }
            }
        }

        // 자동로그인 버튼 표시 처리
        updateAutoLoginView()
        // The typed ID becomes the stored user ID here, before any password is checked.
        NAProperties.shared.userId = loginId.text.toString()
        // 부서 콤보 표시여부 처리
        setLoginAffiliatesVisible(NADataStore.shared.departmentList.size > 0)

        if (loginId.text.toString().isEmpty()) {
            loginId.editText?.requestFocus()
        } else {
            loginPw.editText?.requestFocus()
        }
        // Marks that both the language list and the department list have arrived. processAutoLogin
        // does nothing until this is true.
        isLoginRequested = true

        NAMainViewManager.parantVC.configureAppPass()

        // 화면 밀도에 맞는 모바일 이미지 정보 요청
        val metrics = DisplayMetrics()
        viewController.windowManager.defaultDisplay.getMetrics(metrics)
        // Maps screen density to the image set requested. For example, 480 dpi gives "FHD", 640
        // gives "QHD", and any unlisted value such as 420 gives "HD".
        val resolution = when (metrics.densityDpi) {
            240 -> "SD"
            320, 400 -> "HD"
            480 -> "FHD"
            560, 640 -> "QHD"
            else -> "HD"
        }
        // The image request and auto login run in parallel; images are applied whenever
        // mobileImageCallback fires.
        ServerApi.getInstance().requestMobileImageInfo(NAProperties.shared.gwDomain, resolution, mobileImageCallback)

        // Without FIDO support, auto login starts at once. Otherwise authenticators are loaded
        // first and RefreshLambda handles the result.
        if (!NAMainViewManager.parantVC.passManager.isFidoAvaliable()) {
            processAutoLogin()
        } else {
            requestGetAuthenticator(RefreshLambda(this))
        }
    }

    /**
     * 언어 리스트 수신 성공 응답 처리 - 로그인 수행
     */
    private fun handleResponseSuccessLanguageList() {
        writeLog(2, "responseSuccessLanguageList")
        // With an ID typed, login continues with the department request. With an empty ID, the
        // form is reset and shown.
        if (loginId.text.toString().length > 0) {
            startLogin()
        } else {
            NAMainViewManager.getInstance().hideProgressBar()

            setLoginMainViewLayout(LoginMainViewType.login)
            loginId.setText("")
            loginPw.setText("")
            autologinBtn.isSelected = false
            NAProperties.shared.userId = ""
            NAProperties.shared.password = ""
            NAProperties.shared.autoLogin = false
            loginId.editText?.requestFocus()
        }
    }

    /**
     * FIDO 로그인 수신 성공 응답 처리 - 자동 로그인 여부 저장 및 메인 화면 이동
     */
    private fun handleResponseSuccessLoginFido() {
        writeLog(2, "responseSuccessLoginFido")
        try {
            NAProperties.shared.userId = loginId.text.toString()
            // The checkbox state at the moment of success decides whether auto login is saved.
            if (autologinBtn.isSelected) {
                NAProperties.shared.autoLogin = true
                writeLog(2, "자동 로그인 설정 true")
            } else {
                NAProperties.shared.autoLogin = false
                writeLog(2, "자동 로그인 설정 false")
            }
            goToMain()
        } catch (e: Exception) {
            NAMainViewManager.getInstance().hideProgressBar()
            writeLog(31, ">>> $e")
        }
    }

    /**
     * 자동 로그인 처리 - 저장된 로그인 정보로 생체인증 또는 ID/PW 자동 로그인 시도
     */
    fun processAutoLogin() {
        // Runs its guards in order: a finishing activity, an attempt already made, and lists not
        // yet loaded. Next it drops a stored biometric method that is not registered on this
        // device. Only then does it pick biometric auto login, ID/password auto login or the plain
        // form.
        writeLog(31, "processAutoLogin >>>>")

        val activity = viewController
        if (activity.isFinishing) {
            writeLog(2, "isFinishing")
            return
        }

        if (isNowAutoLoginProcess) {
            writeLog(31, "자동 로그인 취소 isNowAutoLoginProcess == true")
            NAMainViewManager.getInstance().hideProgressBar()
            validateLoginInputs()
            return
        }

        if (!isLoginRequested) {
            isNowAutoLoginProcess = false
            writeLog(31, ">>> 언어목록, 계열사겸직자목록을 모두 받은 경우가 아니면 처리하지 않는다")

            val companyUrl = NAProperties.shared.gwDomain
            val id = loginId.text.toString()

            // With both a domain and an ID present this returns silently and leaves the current
            // layout; otherwise the form is shown.
            if (TextUtils.isEmpty(companyUrl) || TextUtils.isEmpty(id)) {
                writeLog(31, "return companyUrl or id == null ")
                setLoginMainViewLayout(LoginMainViewType.login)
            }

            return
        }

        writeLog(31, "gwLoginMethod = " + NAProperties.shared.gwLoginMethod)
        writeLog(31, "_serverAAID = " + serverAAIDs)

        // 저장된 로그인 방법이 이 기기에 등록된 인증 수단이 아니면 초기화
        val gwLoginMethod = NAProperties.shared.gwLoginMethod
        // For example, a stored "0000#0002" with authenticatorIds ["0000#0004"] resets to
        // ID/password. When FIDO is unavailable, authenticatorIds is still empty unless an earlier
        // lookup filled it, so any stored method is reset.
        if (gwLoginMethod.isNotEmpty() && !authenticatorIds.contains(gwLoginMethod)) {
            loginPw.setText("")
            autologinBtn.isSelected = false
            NAProperties.shared.password = ""
            NAProperties.shared.gwLoginMethod = ""
            NAProperties.shared.autoLogin = false
            NAProperties.shared.autoLoginFido = false
            if (NAProperties.shared.fidoSelectInit != ConstDefine.FidoMode.INIT) {
                NAProperties.shared.fidoSelectInit = ConstDefine.FidoMode.ID_PW
            }
            NAProperties.shared.saveLoginInfo()
            setLoginMethodType(LoginMethodType.idpw)
            setLoginMainViewLayout(LoginMainViewType.login)
            loginId.editText?.requestFocus()
            return
        }

        // 자동로그인 시도 전 flag 설정
        isNowAutoLoginProcess = true

        val id = loginId.text.toString()
        val password = loginPw.text.toString()
        val companyUrl = NAProperties.shared.gwDomain
        val deptId = NAProperties.shared.deptId
        // ID/password auto login needs both fields filled; an empty ID or password makes it false
        // whatever the stored flag says.
        val autoLogin: Boolean = if (id.isEmpty() || password.isEmpty()) false else NAProperties.shared.autoLogin

        val isFidoAuthYN = NAProperties.shared.fidoAuthYN
        val isFidoSelectInit = NAProperties.shared.fidoSelectInit

        val isFidoAvailable = NAMainViewManager.parantVC.passManager.isFidoAvaliable()
        val isFidoAutoLogin = NAProperties.shared.autoLoginFido

        // fcm 푸시로 로그인이 유도된 경우
        val data = NADataStore.shared.fcmPushData
        // Stored push data is removed only when it asks for FIDO auth, so other push data stays
        // for later use.
        if (data != null) {
            fcmPushPending = data.customData.isFidoAuth
            customDataInfo = data.customData
            fcmPushData = data
            if (fcmPushPending) {
                NADataStore.shared.fcmPushData = null
            }

            writeLog(31, data.toString())
        }


        // 생체인증 지원 기기인 경우 생체인증 자동 로그인
        if (!isLogoutStatus && isFidoAvailable && isFidoAuthYN && ((isFidoAutoLogin && isFidoSelectInit == ConstDefine.FidoMode.BIOMETRICS) || fcmPushPending)) {
            // This branch runs when not entered from a logout, FIDO is available and allowed for
            // the department, and either biometrics was chosen with FIDO auto login saved or a
            // FIDO push is pending.
            writeLog(31, "생체인증 자동 로그인...")
            if (fcmPushPending) {
                // The parent's completion is cleared first. Ordinal 9 logs in with the token and
                // keyID from resultMap, where missing entries become ""; every other result clears
                // the password and shows the form.
                NAMainViewManager.parantVC.checkFidoPcAuthPush(fcmPushData!!) { result, resultMap ->
                    NAMainViewManager.parantVC.completion = null
                    writeLog(31, "fidoPCAuthPushCheck() result = $result")
                    // FidoCallbackResult 순서값으로 분기
                    when (result.ordinal) {
                        9 -> {
                            setLoginMainViewLayout(LoginMainViewType.launcher)
                            NAMainViewManager.getInstance().showProgressBar()
                            val fidoRegisterDeptId = NAProperties.shared.deptId
                            val fidoRegisterId = NAProperties.shared.userId
                            val fidoRegisterDomain = NAProperties.shared.gwDomain

                            val token = resultMap?.get("token") ?: ""
                            val keyId = resultMap?.get("keyID") ?: ""

                            ServerApi.getInstance()
                                .loginFido(fidoRegisterId, fidoRegisterDomain, fidoRegisterDeptId, token, keyId, fidoLoginCallback)
                        }

                        else -> {
                            clearLoginPassword()
                            setLoginMainViewLayout(LoginMainViewType.login)
                        }
                    }
                }
            } else {
                writeLog(31, "$viewTag requestFidoAutoLogin()")

                if (!isLoginRequested) {
                    writeLog(31, ">>> 겸직부서 요청이 필요함")
                } else {
                    if (!fcmPushPending && !NAProperties.shared.fidoAuthYN) {
                        writeLog(31, ">>> 생체인증 사용안함")
                        setLoginMainViewLayout(LoginMainViewType.login)
                        return
                    }
                    hideKeyboard()
                    val info = AuthenticatorInfo()
                    info.setUserID(NAProperties.shared.userId)
                    info.setEmpId(NAProperties.shared.empId)
                    info.setReqType("APP")
                    info.setDeviceID(DeviceUtil.getDeviceId(viewController))
                    info.setLang(NAProperties.shared.currLanguage.code)

                    info.setLoginInfo(NAProperties.shared.toFidoLoginInfo())

                    // Refreshes the registered authenticators before authenticating, so
                    // requestAuth receives the device's current list.
                    NAMainViewManager.parantVC.passManager.getRegisteredAuthenticators(info, object : NAAppPassManager.NAAppPassAuthenticatorResult {
                        override fun fail(resultCode: String, responseInfo: ResponseInfo) {
                            // The flag is cleared on failure, so a later processAutoLogin call may
                            // try again.
                            isNowAutoLoginProcess = false
                            setLoginMainViewLayout(LoginMainViewType.login)
                        }

                        override fun success(result: String, authenticator: List<RespAuthenticator>, serverAAID: List<String>) {
                            NAMainViewManager.parantVC.authenticators = authenticator
                            val list = ArrayList<String>()
                            for (item in NAMainViewManager.parantVC.authenticators) {
                                list.add(item.aaID)
                            }
                            authenticatorIds = list
                            serverAAIDs = serverAAID
                            requestAuth(authenticatorIds)
                        }
                    })
                }
            }
        } else if (autoLogin) {
            // ID/PW 자동 로그인
            writeLog(31, "자동 로그인...")
            // Sends the stored password value as it is, together with the current domain and
            // department.
            autologinBtn.isSelected = true
            NAProperties.shared.autoLogin = true

            ServerApi.getInstance().login(
                id,
                password,
                companyUrl,
                deptId,
                loginCallback)
        } else {
            // With no auto login possible, the password and flag are cleared and the form is
            // shown. The keyboard prompt is skipped when a biometric method is stored.
            writeLog(31, "패스워드 자동 로그인 해제")
            loginPw.setText("")
            NAProperties.shared.password = ""
            autologinBtn.isSelected = false
            NAProperties.shared.autoLogin = false

            setLoginMainViewLayout(LoginMainViewType.login)

            if (NAProperties.shared.gwLoginMethod.isEmpty()) {
                validateLoginInputs()
            }
        }
    }

    /**
     * 비밀번호 및 자동 로그인 정보 초기화
     */
    fun clearLoginPassword() {
        // Keeps the ID and the layout; only the password field and the auto-login state are reset.
        loginPw.setText("")
        autologinBtn.isSelected = false
        NAProperties.shared.password = ""
        NAProperties.shared.autoLogin = false
    }

    /**
     * 로그인 설정 화면 표시
     */
    fun showLoginSettings() {
        writeLog(31, "loginSettingsButtonClick()")

        // The progress bar and keyboard are hidden so the settings screen opens over an idle form.
        NAMainViewManager.getInstance().hideProgressBar()
        hideKeyboard()
        val bundle = Bundle()
        bundle.putString("viewTag", "NALoginSettingView")
        bundle.putString("status", DispStatus.loginSetting.name)
        bundle.putString("transition", NATransition.bottomToTop.name)
        val fragment = LoginSettingFragment()
        fragment.arguments = bundle
        viewController.showFragment(fragment)
    }

    /**
     * 로그인 프로세스 시작 - 계열사/부서 목록 요청
     */
    fun startLogin() {
        val activity = viewController
        if (activity.isFinishing) {
            writeLog(2, "isFinishing")
            return
        }

        // A non-empty list means departments are already loaded. Callers that need a refresh
        // (onInitialize, onResult, onLoginIdChanged) clear it first.
        if (NADataStore.shared.departmentList.size > 0) {
            writeLog(2, "return AffilList size > 0")
            return
        }

        val localCompanyUrl = NAProperties.shared.gwDomain
        val id = loginId.text.toString()

        // A missing or invalid domain shows the connection error, whose callback opens login
        // settings. With a valid domain but an empty ID, the method returns silently.
        if (localCompanyUrl.isNotEmpty() && FrameworkUtils.isValidDomain(localCompanyUrl)) {
            if (TextUtils.isEmpty(id)) {
                writeLog(2, "return companyUrl, id == null ")
                return
            }

            NAMainViewManager.getInstance().showProgressBar()
            // Before any language list is stored, the list is requested first; its success
            // handler calls startLogin again. A stored empty list ("[]") asks no more.
            if (NAProperties.shared.languageListInfo.isEmpty()) {
                ServerApi.requestLanguageList(localCompanyUrl, ConstDefine.getDomain(), languageListCallback)
                return
            }
            // The company/department list is requested for the typed ID against the stored domain;
            // handleResponseSuccessDeptInfo takes over on success.
            ServerApi.getInstance().requestCompanyList(id, NAProperties.shared.gwDomain, loginInfoCallback)
            return
        }

        viewController.showMessage(
            getParentString(R.string.Information),
            getParentString(R.string.error_connection_message),
            Runnable { showLoginSettings() },
            false
        )
    }

    /**
     * 등록된 생체인증 수단 요청 - FIDO SDK를 통해 등록된 인증자 목록 조회
     */
    private fun requestGetAuthenticator(onAuthenticators: (ArrayList<String>) -> Unit) {
        // Reports the device's registered aaIDs to the caller. On failure the caller gets an empty
        // list and authenticatorIds keeps its old value.
        writeLog(31, "UILogin requestGetAuthenticator()")

        val authenticatorInfo = AuthenticatorInfo()
        authenticatorInfo.setUserID(NAProperties.shared.userId)
        authenticatorInfo.setEmpId(NAProperties.shared.empId)
        authenticatorInfo.setReqType("APP")
        authenticatorInfo.setDeviceID(DeviceUtil.getDeviceId(viewController))
        authenticatorInfo.setLang(NAProperties.shared.currLanguage.code)

        val handler = object : NAAppPassManager.NAAppPassAuthenticatorResult {
            override fun fail(resultCode: String, responseInfo: ResponseInfo) {
                val progressBar = NAMainViewManager.parantVC.progressBar
                // The parent progress bar is hidden on failure, because no login request follows.
                progressBar.visibility = View.GONE
                // 인증 수단이 없어도 오류로 처리하지 않음 (idpw만 보임)
                onAuthenticators(ArrayList())
            }

            override fun success(result: String, authenticator: List<RespAuthenticator>, serverAAID: List<String>) {
                // 보유 중 생체인증 리스트 보관
                NAMainViewManager.parantVC.authenticators = authenticator
                val list = ArrayList<String>()

                for (item in NAMainViewManager.parantVC.authenticators) {
                    list.add(item.aaID)
                }

                // On success both authenticatorIds and serverAAIDs are replaced before the
                // callback runs.
                authenticatorIds = list
                serverAAIDs = serverAAID

                onAuthenticators(authenticatorIds)
            }
        }

        NAMainViewManager.parantVC.passManager.getRegisteredAuthenticators(authenticatorInfo, handler)
    }

    /**
     * 로그인 방법 타입 설정 - IDPW 또는 생체인증 UI 전환
     */
    fun setLoginMethodType(loginMethodType: LoginMethodType) {
        // idpw shows the input group. Any other type hides the keyboard and shows the biometric
        // group with a matching icon and text, starting from the fingerprint defaults. It also
        // shows the affiliates label when departments exist and resizes the biometric area.
        writeLog(31, "setLoginMethodTypeLayout() loginMethodType = $loginMethodType")

        if (loginMethodType == LoginMethodType.idpw) {
            writeLog(31, "LoginMethodType.idpw 설정")
            loginAuthGroup.setVisibility(View.VISIBLE)
            loginFidoAuthGroup.setVisibility(View.GONE)
        } else {
            hideKeyboard()
            writeLog(31, "생체인증 설정")
            var autoLoginFidoImage = R.drawable.icon_finger
            var autoLoginFidoText = R.string.login_fido_auth_text_fp

            when (loginMethodType) {
                LoginMethodType.bio_fingerprint -> {
                    autoLoginFidoImage = R.drawable.icon_finger
                    autoLoginFidoText = R.string.login_fido_auth_text_fp
                }

                LoginMethodType.bio_passcode -> {
                    autoLoginFidoImage = R.drawable.icon_pin
                    autoLoginFidoText = R.string.login_fido_auth_text_pin
                }

                LoginMethodType.bio_pattern -> {
                    autoLoginFidoImage = R.drawable.icon_pattern
                    autoLoginFidoText = R.string.login_fido_auth_text_pattern
                }
                else -> {}
            }

            loginFidoAuthImage.setImageResource(autoLoginFidoImage)
            loginFidoAuthText.setText(autoLoginFidoText)

            loginAuthGroup.setVisibility(View.GONE)
            loginFidoAuthGroup.setVisibility(View.VISIBLE)

            setLoginAffiliatesVisible(true)
            updateFidoAuthGroupHeight()
        }
    }


    /**
     * ID/PW 입력값 확인 - 비어 있는 입력창에 키보드 표시
     */
    fun validateLoginInputs() {
        // Opens the keyboard on the first empty field, ID before password; with both filled
        // nothing happens.
        if (loginId.text.length == 0) {
            loginId.showKeyboard(context)
            return
        }

        if (loginPw.text.length == 0) {
            loginPw.showKeyboard(context)
            return
        }
    }

    // 비밀번호 만료 안내 후 비밀번호 변경 페이지 이동
    private fun showPasswordExpired(strMssage: String) {
        // An empty server message falls back to login_exfired_password. The password change page
        // opens from the message's callback, for the ID the failed login clears meanwhile.
        val userId = loginId.text.toString()
        val message = if (strMssage.isEmpty()) {
            getParentString(R.string.login_exfired_password)
        } else {
            strMssage
        }

        viewController.showMessage(getParentString(R.string.Information), message, Runnable {
            NAProperties.shared.userId = userId
            val bundle = Bundle()
            bundle.putString("viewTag", "NAPasswordExpView")
            bundle.putString("status", DispStatus.password_exp.name)
            bundle.putString("transition", NATransition.bottomToTop.name)
            bundle.putBoolean("toBackStack", false)

            val changePasswordPage = ChangePasswordPage()
            changePasswordPage.setArguments(bundle)

            pushView(changePasswordPage)
        })
    }

    /**
     * 2차 인증 화면으로 이동
     */
    fun showM2ndAuthView() {
        // Opens SecuCertWebFragment for the second authentication step without adding it to the
        // back stack.
        val bundle = Bundle()
        bundle.putString("viewTag", "NAM2ndAuthView")
        bundle.putString("status", DispStatus.m2nd_auth.name)
        bundle.putString("transition", NATransition.bottomToTop.name)
        bundle.putBoolean("toBackStack", false)

        val fragment = SecuCertWebFragment()
        fragment.setArguments(bundle)

        pushView(fragment)
    }

    /**
     * 계열사 선택 버튼 표시/숨김 처리 - 계열사 정보가 있으면 표시
     */
    fun setLoginAffiliatesVisible(visible: Boolean) {
        // For example, three departments show the select-style background with a down arrow, one
        // shows the plain box, and zero hides the label even when visible is true.
        val departmentList = NADataStore.shared.departmentList
        if (visible && departmentList.size > 0) {
            if (departmentList.size > 1) {
                // 계열사 정보 갯수가 1개보다 클경우 down 화살표 노출
                loginAffiliates.setBackgroundResource(R.drawable.login_input_select_dept)
            } else {
                loginAffiliates.setBackgroundResource(R.drawable.login_input_box_dept)
            }
            loginAffiliates.setVisibility(View.VISIBLE)
        } else {
            loginAffiliates.setVisibility(View.GONE)
        }
    }

    /**
     * 부서 선택 변경 처리 - 선택된 부서 정보를 NAProperties 에 반영
     */
    private fun updateAffiliate(tempDeptId: String) {
        // An empty deptId applies the first department in full, including gwDomain. A deptId found
        // in the list applies that department. A deptId not in the list only sets the label to the
        // first department's text and leaves NAProperties unchanged.
        val listSize = NADataStore.shared.departmentList.size
        if (listSize == 0) {
            setLoginAffiliatesVisible(false)
            return
        }

        val departmentList = NADataStore.shared.departmentList
        val deptId = tempDeptId

        if (deptId.isEmpty()) {
            writeLog(31, "0번째 부서로 설정")
            val dept = departmentList[0]

            NAProperties.shared.deptId = dept.deptId
            NAProperties.shared.cmpId = dept.cmpId
            NAProperties.shared.deptName = dept.deptName
            NAProperties.shared.empId = dept.empId
            NAProperties.shared.cmpName = dept.cmpName

            NAProperties.shared.fidoAuthYN = dept.fidoAuthYN
            NAProperties.shared.userAuthYN = dept.fidoUserAuthYN
            NAProperties.shared.bioCertRegRequiredYN = dept.bioCertRegRequiredYN
            NAProperties.shared.meCertRequiredYN = dept.meCertRequiredYN
            NAProperties.shared.gwDomain = dept.additionlDomain
            loginAffiliates.text = dept.additionText
            return
        }

        var strAdditionText: String? = departmentList[0].additionText

        for (dept in departmentList) {
            if (deptId == dept.deptId) {
                strAdditionText = dept.additionText
                NAProperties.shared.gwDomain = dept.additionlDomain

                NAProperties.shared.deptId = dept.deptId
                NAProperties.shared.cmpId = dept.cmpId
                NAProperties.shared.deptName = dept.deptName
                NAProperties.shared.empId = dept.empId
                NAProperties.shared.cmpName = dept.cmpName

                // 부서 선택될 때 마다 로그인 관련 설정 값 변경
                NAProperties.shared.fidoAuthYN = dept.fidoAuthYN
                NAProperties.shared.userAuthYN = dept.fidoUserAuthYN
                NAProperties.shared.bioCertRegRequiredYN = dept.bioCertRegRequiredYN
                NAProperties.shared.meCertRequiredYN = dept.meCertRequiredYN

                writeLog(31, "부서 변경 strAdditionText = $strAdditionText")
                break
            }
        }

        loginAffiliates.text = strAdditionText
    }

    /**
     * ID 입력창 포커스 이벤트 - ID 변경 처리
     */
    fun onLoginIdFocusChange(v: CEditText?, hasFocus: Boolean): Boolean {
        // hasFocus is ignored, so both gaining and losing focus re-check the ID.
        onLoginIdChanged()
        return true
    }


    /**
     * ID 변경 처리 - 입력된 ID 가 저장된 ID 와 다르면 로그인 정보 초기화 후 부서 정보 갱신
     */
    private fun onLoginIdChanged() {
        // A typed ID that differs from the stored one drops the stored password, department, auto
        // login and department list. updateAffiliate then sees an empty list and hides the label.
        val strUserId = loginId.text.toString()
        if (strUserId != NAProperties.shared.userId) {
            writeLog(31, "사용자 변경!!")
            NAProperties.shared.password = ""
            NAProperties.shared.deptId = ""
            NAProperties.shared.autoLogin = false
            autologinBtn.isSelected = false
            NADataStore.shared.departmentList.clear()
        }

        updateAffiliate(NAProperties.shared.deptId)
    }

    /**
     * 비밀번호 입력창 포커스 이벤트 - ID 변경 처리 후 로그인 프로세스 시작
     */
    fun onLoginPwFocusChange(v: CEditText?, hasFocus: Boolean): Boolean {
        // Leaving or entering the password field re-checks the ID, then calls startLogin.
        // startLogin fetches departments only when the list is empty, for example after the ID has
        // just changed.
        onLoginIdChanged()
        startLogin()
        return true
    }

    /**
     * 생체인증 로그인 - 선택된 인증 수단으로 FIDO 인증 후 로그인
     */
    fun requestAuth(list: ArrayList<String>) {
        // Authenticates with the stored gwLoginMethod as aaID, limited to the given list. On
        // success it logs in with the returned token and a SHA-256 of the pass manager's keyID.
        // Failure only shows the form and keeps the stored values.
        writeLog(31, "UILogin requestAuth()")

        val authenticatorInfo = AuthenticatorInfo()
        authenticatorInfo.setAaID(NAProperties.shared.gwLoginMethod)
        authenticatorInfo.setUserID(NAProperties.shared.userId)
        authenticatorInfo.setDeptId(NAProperties.shared.deptId)
        authenticatorInfo.setEmpId(NAProperties.shared.empId)
        authenticatorInfo.setReqType("APP")
        authenticatorInfo.setDeviceID(DeviceUtil.getDeviceId(viewController))
        authenticatorInfo.createFacetID(viewController)
        authenticatorInfo.setLang(NAProperties.shared.currLanguage.code)

        authenticatorInfo.setAllowedAuthenticators(list)

        authenticatorInfo.setLoginInfo(NAProperties.shared.toFidoLoginInfo())
        NAMainViewManager.parantVC.passManager.authentication(viewController, authenticatorInfo, object : NAAppPassManager.NAAppPassResult {
            override fun fail(result: String, responseInfo: ResponseInfo) {
                setLoginMainViewLayout(LoginMainViewType.login)
            }

            override fun success(result: String, responseInfo: ResponseInfo) {
                // 생체인증 결과 토큰으로 로그인 요청
                val deptId = NAProperties.shared.deptId
                val id = NAProperties.shared.userId
                val domain = NAProperties.shared.gwDomain
                val keyId = FrameworkUtils.getSHA256(NAMainViewManager.parantVC.passManager.authenticatorInfo.keyID)
                setLoginMainViewLayout(LoginMainViewType.launcher)
                NAMainViewManager.getInstance().showProgressBar()
                ServerApi.getInstance().loginFido(id, domain, deptId, responseInfo.token, keyId, fidoLoginCallback)
            }
        })
    }

    /**
     * 2차 인증 설정 확인 요청
     */
    private fun requestM2ndAuth() {
        writeLog(31, "checkM2ndAuth()")

        // A successful ID/PW login does not go straight to the main screen. The secure cert config
        // is requested first, for the ID that just logged in, and LoginCheckCallback receives the
        // result.
        ServerApi.requestSecuCertConfig(NAProperties.shared.gwDomain, loginId.text.toString(), NAProperties.shared.deptId, LoginCheckCallback(this))

    }

    /**
     * 메인 화면 진입 - 푸시 등록 정보 갱신 후 메인 탭 화면으로 전환
     */
    fun goToMain() {
        // Releases push for the previous user when the domain or employee differs. The domain
        // compared is ConstDefine.getDomain(), not gwDomain. For example, a previous empId "A" and
        // current "B" log out push for "A". A first login, with empty previous values, skips this.
        writeLog(31, "goToMain()")

        val prevDomain = NAProperties.shared.prevLoginDomain
        val prevEmpId = NAProperties.shared.prevLoginEmpId
        if (prevDomain.isNotEmpty() && prevEmpId.isNotEmpty()) {
            if (prevDomain != ConstDefine.getDomain() || prevEmpId != NAProperties.shared.empId) {
                // 이전 로그인 사용자와 현재 사용자가 다른 경우
                writeLog(31, "이전 사용자 정보 푸시 해제해야함!!")
                writeLog(31, "prevDomain = " + prevDomain + " , cur = " + ConstDefine.getDomain())
                writeLog(31, "prevEmpId = " + prevEmpId + " , cur = " + NAProperties.shared.empId)
                PushManager.getInstance().logout(prevDomain, prevEmpId)
            }
        }

        // Push registration and the holiday refresh for do-not-disturb start before the screen
        // changes, and the reschedule runs in the refresh callback.
        PushManager.getInstance().register()
        // 방해금지 시간 sync
        DoNotDisturbScheduler.refreshHoliday {
            DoNotDisturbScheduler.rescheduleAll(viewController.applicationContext)
        }

        // Marks the session as logged in and records this domain and employee, so the next login
        // can compare against them.
        NAProperties.shared.isLogin = true

        // 이전 로그인 데이터 저장
        NAProperties.shared.prevLoginDomain = ConstDefine.getDomain()
        NAProperties.shared.prevLoginEmpId = NAProperties.shared.empId

        // gwLoginMethod 가 비어 있지 않으면 fido 자동로그인
        NAProperties.shared.autoLoginFido = NAProperties.shared.gwLoginMethod.length > 0

        NAMainViewManager.getInstance().hideProgressBar()

        try {
            // The login fragment is removed before the main tab is shown, and login info is saved
            // only after both calls succeed. Any exception finishes the activity.
            viewController.removeFragment(viewTag)

            logDebug("NAMainTabView newInstance()")
            val bundle = Bundle()
            bundle.putString("viewTag", "NAMainTabView")
            bundle.putString("status", DispStatus.mainTab.name)
            bundle.putString("transition", NATransition.leftToRight.name)
            bundle.putBoolean("toBackStack", false)
            val fragment = MainTabFragment()
            fragment.arguments = bundle
            viewController.showFragment(fragment)

            NAProperties.shared.saveLoginInfo()
        } catch (e: Exception) {
            writeLog(31, e.toString())
            viewController.finish()
        }
    }

    /**
     * 로그인 성공 처리 - 비밀번호 저장 후 생체인증 등록 여부 확인
     */
    fun handleLoginResponseSuccess() {
        // Stores the password and then asks the parent whether FIDO registration applies. A value
        // shorter than 30 characters is hashed with SHA-256 unless encryptPassword is false; 30 or
        // more characters, or a value from auto login, is stored as it is.
        writeLog(31, "responseSuccessLogin")
        try {
            hideKeyboard()
            NAProperties.shared.userId = loginId.text.toString()
            val inputPassword = loginPw.text.toString()
            if (inputPassword.length < 30 && encryptPassword) {
                writeLog(31, "SHA256 암호화!!!")
                NAProperties.shared.password = FrameworkUtils.getSHA256(inputPassword)
            } else {
                writeLog(31, "이미 SHA256  암호....")
                NAProperties.shared.password = inputPassword
            }

            NAMainViewManager.parantVC.checkFidoLoginRegister { result, resultMap ->
                writeLog(31, "fidoLoginRegisterCheck response() it = $result")
                NAMainViewManager.parantVC.completion = null

                // FidoCallbackResult 순서값으로 분기
                when (result.ordinal) {
                    // Ordinals 1, 4 and 6 enter the main screen, 8 does nothing, and 3 logs in
                    // through FIDO with the returned token and keyID. Any other value clears the
                    // password and shows the form.
                    1, 4, 6 -> {
                        goToMain()
                    }

                    8 -> {
                        // 처리 없음
                    }

                    3 -> {
                        setLoginMainViewLayout(LoginMainViewType.launcher)
                        NAMainViewManager.getInstance().showProgressBar()
                        val fidoRegisterDeptId = NAProperties.shared.deptId
                        val fidoRegisterId = NAProperties.shared.userId
                        val fidoRegisterDomain = NAProperties.shared.gwDomain
                        val token = resultMap?.get("token") ?: ""
                        val keyId = resultMap?.get("keyID") ?: ""
                        ServerApi.getInstance().loginFido(fidoRegisterId, fidoRegisterDomain, fidoRegisterDeptId, token, keyId, fidoLoginCallback)
                    }

                    else -> {
                        clearLoginPassword()
                        setLoginMainViewLayout(LoginMainViewType.login)
                    }
                }

            }

        } catch (e: Exception) {
            writeLog(31, ">>> $e")
        }

        // Runs right after the check is started, before its callback arrives, so the progress bar
        // is hidden while the result is pending.
        NAMainViewManager.getInstance().hideProgressBar()
    }

    /**
     * 로그인 화면 레이아웃 전환 - launcher: 인트로 화면, login: 로그인 입력 화면
     */
    fun setLoginMainViewLayout(loginMainViewType: LoginMainViewType) {
        // launcher shows the intro layout and keeps any progress bar. login shows the form and
        // always hides the progress bar.
        writeLog(31, "setLoginMainViewLayout = $loginMainViewType")
        when (loginMainViewType) {
            LoginMainViewType.launcher -> {
                loginFormRoot.setVisibility(View.GONE)
                loginLauncherRoot.setVisibility(View.VISIBLE)
            }

            LoginMainViewType.login -> {
                loginFormRoot.setVisibility(View.VISIBLE)
                loginLauncherRoot.setVisibility(View.GONE)
                NAMainViewManager.getInstance().hideProgressBar()
            }

            else -> {}
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.login_affiliates -> {
                // The selection dialog opens only when there is more than one department to choose
                // from.
                if (NADataStore.shared.departmentList.size > 1) {
                    AffiliateSelectDialog(context, this)
                }
            }

            // The checkbox and its label toggle the same state and write it to NAProperties at
            // once.
            R.id.login_autologin_checkbox, R.id.login_autologin_text -> {
                val selected = !autologinBtn.isSelected
                autologinBtn.isSelected = selected
                NAProperties.shared.autoLogin = selected
            }

            R.id.login_btn -> {
                writeLog(31, "loginButtonClick()")
                // When permissions are still being requested, the click does nothing; the user
                // must tap again after granting them.
                if (!requestPermissionsFromFragment(viewController, this)) {
                    return
                }
                val gwDomain = NAProperties.shared.gwDomain
                if (gwDomain.isNotEmpty() && FrameworkUtils.isValidDomain(gwDomain)) {
                    if (loginId.text.toString().isEmpty()) {
                        viewController.showMessage(getParentString(R.string.Information), getParentString(R.string.Login_InputId))
                        validateLoginInputs()
                        return
                    }
                    if (loginPw.text.toString().isEmpty()) {
                        viewController.showMessage(getParentString(R.string.Information), getParentString(R.string.Login_InputPw))
                        validateLoginInputs()
                        return
                    }
                    encryptPassword = true
                    NAMainViewManager.getInstance().showProgressBar()
                    var pwd = loginPw.text.toString()
                    // The same 30-character rule as handleLoginResponseSuccess: a typed password
                    // is hashed with SHA-256 before sending, while a 30-or-more-character value
                    // such as a stored auto-login password goes out unchanged.
                    if (pwd.length < 30) {
                        pwd = FrameworkUtils.getSHA256(pwd)
                    }
                    ServerApi.getInstance().login(
                        loginId.text.toString(),
                        pwd,
                        NAProperties.shared.gwDomain,
                        NAProperties.shared.deptId,
                        loginCallback)
                    return
                }
                // A missing or invalid domain shows a message whose callback opens login settings,
                // then prompts for any empty field.
                viewController.showMessage(
                    getParentString(R.string.Information),
                    getParentString(R.string.Login_InputURL),
                    Runnable { showLoginSettings() },
                    false
                )
                validateLoginInputs()
            }

            R.id.login_fido_auth_image -> {
                writeLog(31, "생체인증 로그인 클릭!!")
                writeLog(31, "bioLoginButtonClick()")
                // Authenticates with whatever authenticatorIds the last lookup left; with an empty
                // list, the allowed list passed on is empty.
                requestAuth(authenticatorIds)
            }

            R.id.login_fido_select_root -> {
                // The popup opens only when getProgressVisibility is not 0, the value of
                // View.VISIBLE.
                if (NAMainViewManager.getInstance().getProgressVisibility() == 0) {
                    return
                }
                hideKeyboard()
                val bundle = Bundle()
                bundle.putString("viewTag", "NALoginMethodPopup")
                bundle.putString("status", DispStatus.login_popup.name)
                bundle.putString("transition", NATransition.fadeIn.name)
                val popup = LoginMethodPopup()
                popup.arguments = bundle
                popup.setListener(this)
                // LoginMethodPopup reports the choice back through onResult.
                viewController.showFragment(popup)
            }

            R.id.login_setting -> {
                showLoginSettings()
            }
        }
    }

    companion object {

        /**
         * LoginFragment 인스턴스 생성
         * @param isLogoutStatus 로그아웃 상태 여부
         * @param logoutResult 로그아웃 결과 코드
         * @param jwtErrorMessage JWT 에러 메시지
         * @return LoginFragment 인스턴스
         */
        fun create(isLogoutStatus: Boolean = false, logoutResult: Int = -1, jwtErrorMessage: String? = null): LoginFragment {
            // The keys written here are read back in onInitialize. A null jwtErrorMessage is read
            // back as "" and the default logoutResult of −1 reaches the no-message branch.
            val bundle = Bundle()
            bundle.putString("viewTag", "NALoginView")
            bundle.putString("status", DispStatus.login.name)
            bundle.putBoolean("toBackStack", false)
            bundle.putBoolean("isLogoutStatus", isLogoutStatus)
            bundle.putInt("logoutResult", logoutResult)
            bundle.putString("jwtErrorMessage", jwtErrorMessage)

            val fragment = LoginFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

}
