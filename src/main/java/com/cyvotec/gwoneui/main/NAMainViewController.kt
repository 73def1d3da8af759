/*
 * Hosts the app's screens as fragments, bridges the web pages' plugin events to native actions and
 * drives the FIDO registration and PC authentication flows. setupContent publishes this activity
 * as NAMainViewManager.parantVC, makes it the web engine's delegate and shows the login fragment
 * before handling the launch intent. Plugin events arrive through dispatchEvent, are moved to the
 * UI thread and routed by name in handleEvent. Activity and permission results go back to the
 * waiting plugin's callback, which is then reset. The FIDO flows share mutable state (completion,
 * fidoStatus, isPcAuthPending, authenticators, fcmPushData), which each check entry point
 * overwrites before calling the pass manager.
 */
package com.cyvotec.gwoneui.main

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.cyvotec.framework.FrameworkUtils
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.components.BaseFragment
import com.cyvotec.gwoneui.components.NAViewController
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.FidoCallbackResult
import com.cyvotec.gwoneui.datastore.FidoStatus
import com.cyvotec.gwoneui.datastore.LoginMainViewType
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.NATransition
import com.cyvotec.gwoneui.dialog.PushNotificationDialog
import com.cyvotec.gwoneui.helper.SessionManager
import com.cyvotec.gwoneui.helper.ShareDataManager
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.push.NAFcmPushData
import com.cyvotec.gwoneui.setting.AppManageSettingFragment
import com.cyvotec.gwoneui.setting.DoNotDisturbSettingFragment
import com.cyvotec.gwoneui.setting.FidoSettingFragment
import com.cyvotec.gwoneui.setting.LoginSettingViewController
import com.cyvotec.gwoneui.setting.PushSettingFragment
import com.cyvotec.gwoneui.setting.NACaldavCarddavSyncSettingView
import com.cyvotec.gwoneui.upload.NAFileUploadViewController
import com.cyvotec.gwoneui.webkit.NAWebKitManager
import com.cyvotec.gwoneui.webkit.WebEventListener
import com.cyvotec.gwoneui.webkit.plugins.FileUploadHandler
import com.cyvotec.naonpasslib.fido.AuthenticatorInfo
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.common.DeviceUtil
import com.cyvotec.naonpasslib.fido.datastore.FIDO_VERSION
import com.cyvotec.naonpasslib.fido.gson.response.RespAuthenticator
import com.cyvotec.naonpasslib.fido.http.ResponseInfo
import com.cyvotec.naonpasslib.fido.ui.NAPassDialog
import com.google.zxing.integration.android.IntentIntegrator
import org.json.JSONArray
import org.json.JSONObject

/** A one-line alert on the main screen. */
fun showMessage(message: String) {
    // Reaches the activity through the companion getter, so it works only after setupContent has
    // stored this instance in NAMainViewManager.parantVC; the title is empty and no runnable
    // follows the alert.
    NAMainViewController.activity.showAlert("", message, null, false)
}

/**
 * 메인 액티비티 (launcher)
 * Hosts every screen in R.id.container, receives the web pages' plugin events and runs the FIDO
 * registration / PC authentication flows that the login screen and the settings start.
 */
class NAMainViewController : NAViewController(), WebEventListener {

    companion object {
        /** The running instance; push delivery reaches the screens through it. */
        val activity: NAMainViewController
            get() = NAMainViewManager.parantVC
        /** MainWebChromeClient.onShowFileChooser starts the chooser with this code. */
        private const val REQUEST_FILE_CHOOSER = 2
    }

    /**
     * Assigned in setupContent; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var progressBar: View

    /**
     * Created on first use with this activity as the context; the first use is configureAppPass,
     * which setupContent calls.
     */
    val passManager: NAAppPassManager by lazy { NAAppPassManager.getInstance(this) }

    /** The device authenticators of the last lookup. */
    var authenticators: List<RespAuthenticator> = ArrayList()

    /** Callback of the running FIDO flow; each flow reports its end through it once. */
    var completion: ((FidoCallbackResult, Map<String, String>?) -> Unit)? = null

    /** Whether the running registration was started from the login or from the settings. */
    var fidoStatus = FidoStatus.login

    /** A PC authentication waits for the registration of this device's first authenticator. */
    var isPcAuthPending = false

    /** The push that started the PC authentication. */
    var fcmPushData: NAFcmPushData? = null

    /** A "startScan" page waits for the QR result; "excuteScanner" opens what was read. */
    private var scanForPage = false

    override fun setupContent() {
        // The layout must be set first, or findViewById below finds no progress bar.
        setContentView(R.layout.activity_main)
        progressBar = findViewById(R.id.main_progress_bar)

        // Published before anything else runs, because showMessage and the companion's activity
        // read it.
        NAMainViewManager.parantVC = this
        NAWebKitManager.initialize(this)
        NAWebKitManager.setDelegate(this)
        // Configures the pass manager before any FIDO call, so a push handled by handleIntent
        // below already sees the current server settings.
        configureAppPass()

        showFragment(LoginFragment.create())
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this newest one rather than the
        // launch intent.
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * Push data, the do-not-disturb shortcut of the silent-mode notification and shared content.
     * Before login, push and share wait until the main tabs show (MainTabFragment.onResume).
     */
    private fun handleIntent(intent: Intent?) {
        // A null intent is ignored.
        if (intent == null) return
        writeLog(31, "NAMainViewController handleIntent $intent")

        val push = intent.getParcelableExtra<NAFcmPushData>("pushData")
        if (push != null) {
            // A push that comes in through an intent was tapped, so handlePushMessage opens its
            // page instead of showing the dialog.
            push.isNotiClicked = true
            handlePushMessage(push)
        }

        // Before login this extra is dropped rather than kept, unlike push and share.
        if (intent.getBooleanExtra(ConstDefine.ExtraParams.noDisturbance, false) && NAProperties.shared.isLogin) {
            openSettingPage("doNotDisturb")
        }

        if (Intent.ACTION_SEND == intent.action || Intent.ACTION_SEND_MULTIPLE == intent.action) {
            // The share page opens only when ShareDataManager accepts the intent and the user is
            // logged in.
            if (ShareDataManager.handleIntent(intent, this) && NAProperties.shared.isLogin) {
                handleShareMessage()
            }
        }
    }

    override fun onBackPressed() {
        // Picks the last visible BaseFragment in the manager's list. Fragments of other types are
        // skipped, and when no such fragment is visible the default back handling runs.
        val top = supportFragmentManager.fragments.lastOrNull { it is BaseFragment && it.isVisible } as BaseFragment?
        if (top != null) top.handleBackPressed() else super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // A null parse result or null contents counts as a cancelled scan.
            val contents = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)?.contents
            val plugin = NAWebKitManager.engine.pluginManager.getPlugin("QRCode")
            // scanForPage was set by the last scan event in handleEvent and stays until the next
            // one. With startScan the page gets the text or error("cancel").
            if (scanForPage) {
                if (contents != null) plugin?.callback?.success(contents) else plugin?.callback?.error("cancel")
                plugin?.reset()
            } else if (contents != null && contents.startsWith("http")) {
                // With excuteScanner, only text starting with "http" (which also matches "https")
                // opens a browser view; any other text is dropped.
                NAMainViewManager.openWebBrowserView(contents)
            }
        } else if (requestCode == REQUEST_FILE_CHOOSER) {
            // <input type=file>: the picked files, or the camera's photo at fileUri; null on cancel.
            val bridge = NAWebKitManager.engine
            // Stays null unless RESULT_OK. With several picks clipData wins; otherwise the single
            // data Uri is used, then the camera's fileUri, and if that is null too the page gets
            // null.
            var uris: Array<Uri>? = null
            if (resultCode == Activity.RESULT_OK) {
                val clip = data?.clipData
                uris = when {
                    clip != null -> Array(clip.itemCount) { clip.getItemAt(it).uri }
                    data?.data != null -> arrayOf(data.data!!)
                    else -> bridge.fileUri?.let { arrayOf(it) }
                }
            }
            // The chooser callback is answered on cancel as well. Clearing it afterwards keeps the
            // same callback from being answered twice.
            bridge.fileCallback?.onReceiveValue(uris)
            bridge.fileCallback = null
        } else if (requestCode == ConstDefine.RequestCode.FILE_SHARE_UPLOAD_VIEW) {
            val plugin = NAWebKitManager.engine.pluginManager.getPlugin("Share")
            // On success the page gets the "upload_result" extra, or "" when the extra is missing;
            // any other result code sends error().
            if (resultCode == Activity.RESULT_OK) {
                plugin?.callback?.success(data?.getStringExtra("upload_result") ?: "")
            } else {
                plugin?.callback?.error()
            }
            plugin?.reset()
            // Plugin and share data are reset on both outcomes, ending the share session.
            ShareDataManager.reset()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // helper/Permissions.requestLocationPermission asks with this code.
        if (requestCode != ConstDefine.RequestCode.LOCATION_PERMISSION) return
        // The Location plugin parked the page's callback until this answer.
        val callback = NAWebKitManager.engine.pluginManager.callback ?: return
        // Removed from the engine's parked contexts before it is reused or answered.
        NAWebKitManager.removeCallbackContext(callback)
        // Every permission must be granted. An empty grantResults, as Android gives when the
        // request is interrupted, counts as a denial.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            // Reruns requestAuthorization with empty arguments and the same callback, so the page
            // gets the plugin's normal answer.
            NAWebKitManager.engine.pluginManager.getPlugin("Location")?.execute("Location", "requestAuthorization", JSONArray(), callback)
        } else {
            val result = JSONObject()
            // Denial is reported as result "2" with the localized permission message.
            result.put("result", "2")
            result.put("resultMsg", getString(R.string.gw_location_error_permission))
            callback.error(result.toString())
        }
    }

    // ---------------------------------------------------------------------------------- push/share

    /**
     * A PC authentication push runs the PC authentication; another push shows its dialog, or
     * opens its page when the notification was tapped. Before login the push is kept for later.
     */
    fun handlePushMessage(push: NAFcmPushData) {
        writeLog(31, "handlePushMessage $push")
        if (!NAProperties.shared.isLogin) {
            // Only one pending push is kept; a newer one replaces it.
            NADataStore.shared.fcmPushData = push
            return
        }
        // Dialogs and fragments must be created on the UI thread; runOnUiThread runs the block at
        // once when already on it.
        runOnUiThread {
            if (push.customData.isFidoAuth) {
                // FidoResultHandler becomes the flow's completion.
                checkFidoPcAuthPush(push, FidoResultHandler)
            } else if (push.isNotiClicked) {
                // A tapped push with an empty url does nothing.
                if (push.customData.url.isNotEmpty()) NAMainViewManager.openWebBrowserView(push.customData.url)
            } else {
                PushNotificationDialog(this, null, push)
            }
        }
    }

    /**
     * Opens the groupware's share page; it reads the shared items ("getSharedInfo") and asks for
     * their upload ("reqFileUpload").
     */
    fun handleShareMessage() {
        writeLog(31, "handleShareMessage()")
        // The share page URL is mobileDomain with shareUrl appended as plain text.
        NAMainViewManager.openWebBrowserView(ConstDefine.mobileDomain + NAProperties.shared.shareUrl)
    }

    // ---------------------------------------------------------------------------------- web events

    override fun dispatchEvent(functionName: String, data: Map<String, Any>?) {
        writeLog(31, "dispatchEvent $functionName $data")
        // A null map becomes empty, so str in handleEvent returns "" for every key.
        runOnUiThread { handleEvent(functionName, data ?: emptyMap()) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun handleEvent(name: String, data: Map<String, Any>) {
        // Missing or null values give "". Other values are turned to text, for example the number
        // 5 gives "5".
        fun str(key: String) = data[key]?.toString() ?: ""
        // Unknown event names fall through and do nothing.
        when (name) {
            "excuteSettingPage" -> openSettingPage(str("targetName"))
            "excutePortalLinkClick", "open" -> {
                // A body is sent only when type is "post" in any case (for example "POST");
                // otherwise it is "". Headers pass only when they are a HashMap, otherwise null.
                val post = if (str("type").equals("post", true)) str("data") else ""
                NAMainViewManager.openWebBrowserView(str("url"), post, data["headers"] as? HashMap<String, String>)
            }
            "excuteScanner", "startScan" -> {
                // Decides how onActivityResult treats the scan result: sent to the page, or opened
                // as a URL.
                scanForPage = name == "startScan"
                // The result comes back to onActivityResult under IntentIntegrator.REQUEST_CODE.
                IntentIntegrator(this).setCaptureActivity(NAQRCodeViewController::class.java)
                    .setBeepEnabled(false).setOrientationLocked(false).initiateScan()
            }
            "userAuthResult" -> handleUserAuthResult(str("code"), str("message"))
            "authResult" -> handleM2ndAuthResult(str("resultCode"), str("resultMsg"), str("accessToken"))
            "getSharedInfo" -> {
                val plugin = NAWebKitManager.engine.pluginManager.getPlugin("Share")
                // Answers the page with the shared-items JSON as a string.
                plugin?.callback?.success(ShareDataManager.createSharedInfo().toString())
            }
            "reqFileUpload" -> {
                // Stored before the upload activity starts.
                NAProperties.shared.uploadFileModuleName = str("moduleName")
                NAProperties.shared.uploadFolderID = str("folderId")
                // An unchecked cast: the list's elements are not verified before filterSelectFile
                // sees them.
                val files = ShareDataManager.filterSelectFile(data["selectFiles"] as? List<FileUploadHandler.ShareFileItem>)
                // When nothing passes the filter, the page gets error() and no upload starts.
                if (files.isEmpty()) {
                    NAWebKitManager.engine.pluginManager.getPlugin("Share")?.callback?.error()
                } else {
                    val intent = Intent(this, NAFileUploadViewController::class.java)
                    // The upload's result returns to onActivityResult under
                    // FILE_SHARE_UPLOAD_VIEW.
                    intent.putExtra("share", true)
                    startActivityForResult(intent, ConstDefine.RequestCode.FILE_SHARE_UPLOAD_VIEW)
                }
            }
            "shareScreenError" -> {
                // Share data is cleared before the message shows.
                ShareDataManager.reset()
                showAlert(getString(R.string.Information), str("errorMsg"), null, false)
            }
            "gwHomeReload" -> NAMainViewManager.gotoHome()
            "reqChangeDepartment" -> {
                // The next login uses the chosen department of this user.
                NAProperties.shared.deptId = str("deptId")
                // Saved before logout so the new deptId survives into the next login.
                NAProperties.shared.saveLoginInfo()
                SessionManager.logout(false)
            }
            "setFullScreen" -> {
                // Only a Boolean true turns full screen on; "true" as a string, or a missing key,
                // clears the flag.
                val full = data["isFullScreen"] == true
                if (full) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                // Reports the new state to the current web fragment's delegate, if there is one.
                NAWebKitManager.engine.webFragment?.webKitViewDelegate?.onLoadingStateChanged(full)
            }
            "passwordNextChange" -> removeFragment("NAPasswordExpView")
            "setEnableToolbarButtons" -> WebBrowserMapRunnable(data).run()
        }
    }

    private fun openSettingPage(targetName: String) {
        // Every target except appManage goes through showSettingView. appManage uses its own
        // newInstance arguments, and unknown targets are only logged.
        when (targetName) {
            "push" -> showSettingView(PushSettingFragment(), "NAPushSettingView", DispStatus.mainTab_Settings_Push)
            "doNotDisturb" -> showSettingView(DoNotDisturbSettingFragment(), "NADoNotDisturbSettingView", DispStatus.mainTab_Settings_DoNotDisturb)
            "fido" -> showSettingView(FidoSettingFragment(), "NAFidoSettingView", DispStatus.mainTab_Settings_Fido)
            "loginInfo" -> showSettingView(LoginSettingViewController(), "NALoginInfoSettingView", DispStatus.mainTab_Settings_LoginInfo)
            "appManage" -> showFragment(AppManageSettingFragment.newInstance())
            "sync" -> showSettingView(NACaldavCarddavSyncSettingView(), "NASyncView", DispStatus.mainTab_Settings_Sync)
            else -> writeLog(31, "excuteSettingPage unknown target $targetName")
        }
    }

    private fun showSettingView(view: BaseFragment, tag: String, status: DispStatus) {
        // Keeps any existing arguments and adds three keys. The status is stored by name, for
        // example "mainTab_Settings_Push".
        val bundle = view.arguments ?: Bundle()
        bundle.putString("viewTag", tag)
        bundle.putString("status", status.name)
        bundle.putString("transition", NATransition.leftToRight.name)
        view.arguments = bundle
        showFragment(view)
    }

    /** Result of the second-factor page (M2ndAuth plugin). "0" completes the login. */
    private fun handleM2ndAuthResult(code: String, message: String, accessToken: String) {
        // The second-factor view is removed on every result. A missing login fragment makes the
        // calls below do nothing.
        removeFragment("NAM2ndAuthView")
        val login = findFragment("NALoginView") as? LoginFragment
        when (code) {
            "0" -> {
                // Kept as the cookie segment the login stores ("accessToken=...").
                if (accessToken.isNotEmpty()) NAProperties.shared.accessToken = "accessToken=$accessToken"
                // With an empty accessToken the previously stored value is kept.
                login?.handleLoginResponseSuccess()
            }
            else -> {
                // On failure the password is cleared and the login layout shown. Unless the code
                // is "-1", the alert runs LogoutOnCodeRunnable when dismissed, so "1" or "2" also
                // logs out while "3" only shows the message.
                login?.clearLoginPassword()
                login?.setLoginMainViewLayout(LoginMainViewType.login)
                // "-1" (cancelled) goes back without a message.
                if (code != "-1") showAlert(getString(R.string.Information), message, LogoutOnCodeRunnable(code, this, null), false)
            }
        }
    }

    /** Result of the personal authentication page ("Fido" plugin). "0" goes on to registration. */
    private fun handleUserAuthResult(code: String, message: String) {
        // The personal-auth view is removed on every result; its tag matches the one
        // showBioPersonalAuthView sets.
        removeFragment("NABioPersonanlAuthView")
        if (code == "0") {
            // Success registers in every flow, whether login, settings or a pending PC
            // authentication.
            proceedToMain()
            return
        }
        if (message.isNotEmpty()) showAlert(getString(R.string.Information), message, null, false)
        // The first matching case wins, so a pending PC authentication is failed even when
        // fidoStatus is login.
        when {
            isPcAuthPending -> {
                isPcAuthPending = false
                // The flag is cleared before the completion runs.
                completion?.invoke(FidoCallbackResult.pcAuthFail, null)
            }
            fidoStatus == FidoStatus.login && NAProperties.shared.bioCertRegRequiredYN -> CancelRegistrationRunnable(this).run()
            // Button 0 runs FidoCancelTask(0) and button 1 runs FidoCancelTask(1).
            fidoStatus == FidoStatus.login -> showFidoCancelPopup(FidoCancelTask(0, this), FidoCancelTask(1, this))
            else -> completion?.invoke(FidoCallbackResult.error, null)
        }
    }

    // ---------------------------------------------------------------------------------- FIDO

    /** Points the pass manager at the current groupware server and language. */
    fun configureAppPass() {
        val props = NAProperties.shared
        passManager.comanyURL = props.gwDomain
        passManager.isSsl = props.sslSupport
        // The port is set only for SSL on a port other than 443. For example, SSL with "8443"
        // gives "8443", while "443" or no SSL gives "".
        passManager.port = if (props.sslSupport && props.sslPort != "443") props.sslPort else ""
        passManager.lang = props.currLanguage.code
        passManager.log = props.isDevMode
        passManager.appCode = ConstDefine.AppCode.AGWMOBL
        // The account picker (getLoginInfoList) reads the per-domain store.
        passManager.version = FIDO_VERSION.DOMAIN
    }

    private fun authenticatorInfo(userId: String, empId: String): AuthenticatorInfo {
        val info = AuthenticatorInfo()
        info.userID = userId
        info.empId = empId
        // The default request type; requestFidoPcAuth changes it to "PC".
        info.reqType = "APP"
        info.deviceID = DeviceUtil.getDeviceId(this)
        info.lang = NAProperties.shared.currLanguage.code
        return info
    }

    fun requestRegisteredAuthenticators(userId: String, empId: String, listener: NAAppPassManager.NAAppPassAuthenticatorResult) {
        // The list arrives only through the listener; this call does not update authenticators
        // itself.
        passManager.getRegisteredAuthenticators(authenticatorInfo(userId, empId), listener)
    }

    /**
     * After an ID/PW login: offers (or, when the company requires it, demands) the registration
     * of a device authenticator. The answer comes through [completion].
     */
    fun checkFidoLoginRegister(callback: (FidoCallbackResult, Map<String, String>?) -> Unit) {
        completion = callback
        fidoStatus = FidoStatus.login
        isPcAuthPending = false
        val props = NAProperties.shared
        when {
            // authenticators holds the last lookup, so a non-empty list skips the offer. goToMain
            // clears completion, so the callback passed in is never invoked on these branches.
            !passManager.isFidoAvaliable() || !props.fidoAuthYN || authenticators.isNotEmpty() -> goToMain()
            // When registration is required the demand comes before the fidoSelectInit check.
            props.bioCertRegRequiredYN -> RegRequiredHandler(this).show()
            // Offered until the user decides: -1 is "not yet", 0 ID/PW, 1 FIDO.
            props.fidoSelectInit != ConstDefine.FidoMode.INIT -> goToMain()
            else -> showPassDialog(R.string.fido_reg_confirm_message, R.string.Yes, R.string.No) { dialog ->
                dialog.setButtonListener(0, DismissAndRunClickListener(dialog, RequestEmailAuthRunnable(this)))
                // Button 0 runs RequestEmailAuthRunnable and button 1 runs FidoAuthRunnable. Each
                // listener dismisses the dialog before running.
                dialog.setButtonListener(1, DismissAndRunClickListener(dialog, FidoAuthRunnable(this)))
            }
        }
    }

    /** Registration of one authenticator from the settings; the answer is regSuccess or error. */
    fun checkFidoSettingRegister(aaid: String, callback: (FidoCallbackResult, Map<String, String>?) -> Unit) {
        completion = callback
        fidoStatus = FidoStatus.settings
        // Cleared so that a failing personal authentication is not taken for a PC one.
        isPcAuthPending = false
        val info = registrationInfo()
        // The aaID restricts the registration to the one authenticator chosen in settings.
        info.aaID = aaid
        register(info)
    }

    /** A PC authentication push: authenticates on this device, registering one first if none is. */
    fun checkFidoPcAuthPush(push: NAFcmPushData, callback: (FidoCallbackResult, Map<String, String>?) -> Unit) {
        completion = callback
        // isPcAuthPending is not reset here; it becomes true only when the lookup finds no
        // authenticator.
        fidoStatus = FidoStatus.login
        fcmPushData = push
        // Reapplied so the pass manager uses the server settings as they are now.
        configureAppPass()
        val body = push.customData.fidoAuthBody
        // The lookup uses the push's userId and empId, not the stored login.
        requestRegisteredAuthenticators(body.userId, body.empId, object : NAAppPassManager.NAAppPassAuthenticatorResult {
            override fun success(result: String, respAuthenticatorList: List<RespAuthenticator>, fidoAAIDList: List<String>) {
                authenticators = respAuthenticatorList
                if (respAuthenticatorList.isEmpty()) {
                    writeLog(31, "PC인증>인증장치없음>본인인증")
                    isPcAuthPending = true
                    // this@NAMainViewController is needed because plain this here is the listener
                    // object. After the personal authentication, a "0" result registers through
                    // proceedToMain.
                    CheckEmailAuthRunnable(this@NAMainViewController).run()
                } else {
                    requestFidoPcAuth(push)
                }
            }

            override fun fail(result: String, responseInfo: ResponseInfo) {
                // A failed lookup ends the flow as pcAuthFail without registering.
                completion?.invoke(FidoCallbackResult.pcAuthFail, null)
            }
        })
    }

    fun requestFidoPcAuth(push: NAFcmPushData) {
        val body = push.customData.fidoAuthBody
        val info = authenticatorInfo(body.userId, body.empId)
        info.deptId = body.deptId
        info.appID = body.appID
        info.token = body.token
        info.loginIdType = body.loginIdType
        info.reqType = "PC"
        // The allowed list keeps the registered AAIDs the push accepts. For example, registered
        // [A, B] and accepted [B, C] give [B], while an empty accepted list allows [A, B].
        info.createFacetID(this)
        // The accepted authenticators that this device has registered for the user.
        info.allowedAuthenticators = authenticators.map { it.aaID }.filter { body.acceptedAAIDs.isEmpty() || it in body.acceptedAAIDs }
        info.loginInfo = NAProperties.shared.toFidoLoginInfo()
        passManager.authenticationForPC(this, info, object : NAAppPassManager.NAAppPassResult {
            override fun success(result: String, responseInfo: ResponseInfo) {
                // Both outcomes clear the pending flag before the completion is called.
                isPcAuthPending = false
                val params = LinkedHashMap<String, String>()
                params["token"] = responseInfo.token
                // The keyID is read from the pass manager's own authenticatorInfo after
                // authentication, then SHA-256 hashed.
                params["keyID"] = FrameworkUtils.sha256(passManager.authenticatorInfo.keyID)
                completion?.invoke(FidoCallbackResult.pcAuthSuccessAndLogin, params)
            }

            override fun fail(result: String, responseInfo: ResponseInfo) {
                isPcAuthPending = false
                completion?.invoke(FidoCallbackResult.pcAuthFail, null)
            }
        })
    }

    /** Registers an authenticator of this device for the logged-in user; the login then goes on with it. */
    fun proceedToMain() {
        // Uses the stored userId, empId and deptId.
        register(registrationInfo())
    }

    private fun registrationInfo(): AuthenticatorInfo {
        // Reapplied first, so each registration sees the current server and language.
        configureAppPass()
        val info = authenticatorInfo(NAProperties.shared.userId, NAProperties.shared.empId)
        info.deptId = NAProperties.shared.deptId
        info.createFacetID(this)
        info.loginInfo = NAProperties.shared.toFidoLoginInfo()
        return info
    }

    private fun register(info: AuthenticatorInfo) {
        // The result object receives the same info that was sent.
        passManager.register(this, info, FidoRegistrationResult(this, info))
    }

    /** Leaves the FIDO flow and shows the main tabs. */
    fun goToMain() {
        // Cleared first, so later results of the running flow reach no callback. Without a login
        // fragment, nothing is shown.
        completion = null
        (findFragment("NALoginView") as? LoginFragment)?.goToMain()
    }

    /** The personal (me-)certificate page that must precede a registration. */
    fun showBioPersonalAuthView() {
        val bundle = Bundle()
        bundle.putString("viewTag", "NABioPersonanlAuthView")
        bundle.putString("status", DispStatus.bio_personal_auth.name)
        bundle.putString("transition", NATransition.bottomToTop.name)
        // Not put on the back stack.
        bundle.putBoolean("toBackStack", false)
        val page = MdmCertPage()
        page.arguments = bundle
        showFragment(page)
    }

    private fun showPassDialog(messageRes: Int, label0: Int, label1: Int?, buttons: (NAPassDialog) -> Unit) {
        val builder = NAPassDialog.Builder(this).setTitle(R.string.Information).setMessage(messageRes)
            .setCancelable(false).setlabel0(label0)
        // A second button exists only when label1 is not null.
        if (label1 != null) builder.setlabel1(label1)
        val dialog = builder.build()
        // Not cancelable, so the dialog closes only through its buttons. The listeners are
        // attached after show(), by the buttons lambda.
        dialog.show()
        buttons(dialog)
    }

    /** After a failed registration: asks whether to offer it again at the next login. */
    fun showRegistrationConfirm(ok: Runnable, cancel: Runnable) {
        // Button 0 (Yes) runs ok and button 1 (No) runs cancel, each after dismissal.
        showPassDialog(R.string.fido_reg_fail_message, R.string.Yes, R.string.No) { dialog ->
            dialog.setButtonListener(0, DismissAndRunClickListener(dialog, ok))
            dialog.setButtonListener(1, DismissAndRunClickListener(dialog, cancel))
        }
    }

    /** After the registration offer was declined: asks whether to offer it again at the next login. */
    fun showFidoCancelPopup(ok: Runnable, cancel: Runnable) {
        // Same layout as the registration confirm: button 0 runs ok, button 1 runs cancel.
        showPassDialog(R.string.fido_reg_cancel_message, R.string.Yes, R.string.No) { dialog ->
            dialog.setButtonListener(0, DismissAndRunClickListener(dialog, ok))
            dialog.setButtonListener(1, DismissAndRunClickListener(dialog, cancel))
        }
    }

    /** The personal e-mail needed for the personal authentication is not registered. */
    fun showEmailRegAlert(onOk: () -> Unit) {
        // A single OK button, because label1 is null.
        showPassDialog(R.string.fido_email_not_reg_message, R.string.Ok, null) { dialog ->
            dialog.setButtonListener(0, DismissAndRunClickListener(dialog, Runnable { onOk() }))
        }
    }

    fun showRegRequiredPopup(ok: Runnable, cancel: Runnable) {
        // OK is button 0 and runs ok; Cancel is button 1 and runs cancel.
        showPassDialog(R.string.fido_reg_required_message, R.string.Ok, R.string.Cancel) { dialog ->
            dialog.setButtonListener(0, DismissAndRunClickListener(dialog, ok))
            dialog.setButtonListener(1, DismissAndRunClickListener(dialog, cancel))
        }
    }

    fun showConfirmDialog(message: String, ok: Runnable?, cancel: Runnable?) {
        // Uses the Information title; either runnable may be null.
        showConfirm(getString(R.string.Information), message, ok, cancel, false)
    }
}
