/*
 * Builds the login settings screen as a list of five rows (ID, language, login department, default
 * FIDO authenticator, auto-login), reading their values from NAProperties and NADataStore, and
 * sends taps to dialogs or direct toggles. Each row is identified by its SettingItem tag. onClick
 * and onItemClick both switch on that tag, and refreshAuthenticatorSummary uses it to find the row
 * to rewrite. The authenticator picker and onResume both ask the server for registered
 * authenticators. onResume clears a locally chosen method that the server no longer lists. Dialog
 * results arrive in onDialogAction, which re-renders the authenticator row and saves login info.
 */
package com.cyvotec.gwoneui.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.dialog.DepartmentSelectDialog
import com.cyvotec.gwoneui.dialog.DialogListener
import com.cyvotec.gwoneui.dialog.FidoAuthSelectDialog
import com.cyvotec.gwoneui.dialog.LanguageSelectDialog
import com.cyvotec.gwoneui.components.BaseFragment
import com.cyvotec.gwoneui.components.NANavigationBar
import com.cyvotec.gwoneui.components.PositionListener
import com.cyvotec.gwoneui.components.ToolbarBadge
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.SettingItemType
import com.cyvotec.gwoneui.main.NAMainViewManager
import com.cyvotec.naonpasslib.fido.AuthenticatorInfo
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.common.DeviceUtil
import com.cyvotec.naonpasslib.fido.gson.response.RespAuthenticator
import com.cyvotec.naonpasslib.fido.http.ResponseInfo
import com.cyvotec.gwoneui.helper.writeLog

/**
 * Acts as its own navigation, row-button, list-item and dialog listener, so every callback below
 * arrives at this one instance.
 */
class LoginSettingViewController : BaseFragment(), PositionListener, View.OnClickListener,
    AdapterView.OnItemClickListener, DialogListener {

    lateinit var navigationBar: NANavigationBar
    lateinit var listView: ListView

    /**
     * Assigned only in onInitialize. refreshAuthenticatorSummary and the auto-login toggle call
     * notifyDataSetChanged on it, so they need onInitialize to have run first.
     */
    lateinit var settingAdapter: SettingAdapter

    /**
     * Replaced as a whole in onInitialize and handed to the adapter there. Later updates change
     * the value or checked field of its items in place, then call notifyDataSetChanged.
     */
    private var settingItems: ArrayList<SettingItem> = arrayListOf()
    /**
     * Resolved on first use from NAMainViewManager.parantVC, so parantVC must already be set when
     * the picker or onResume first needs it.
     */
    private val appPassManager: NAAppPassManager by lazy { NAMainViewManager.parantVC.passManager }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.content_setting_list, container, false)
        navigationBar = view.findViewById(R.id.setting_navigation_bar)
        listView = view.findViewById(R.id.setting_listview)
        return view
    }

    override fun onInitialize() {
        blockTouch()
        // navigation bar
        navigationBar.setTitle(getParentString(R.string.Login_Settings))
        navigationBar.leftIconProvider = ToolbarBadge(count = R.drawable.icon_back)
        navigationBar.rightIconProvider = ToolbarBadge()
        // Bar taps go to onPositionChanged.
        navigationBar.listener = this
        navigationBar.invalidate()
        
        // Stays empty when no department matches NAProperties.deptId, and the department row then
        // shows an empty value. The loop stops at the first match.
        var gwDeptName = ""

        for (department in NADataStore.departmentList) {
            if (NAProperties.deptId == department.deptId) {
                gwDeptName = department.additionText
                break
            }
        }
        
        writeLog(31, "currLanguage = " + NAProperties.currLanguage.name)

        // The list order is the on-screen row order. The tags, not the positions, are what the
        // click handlers and refreshAuthenticatorSummary rely on.
        settingItems = arrayListOf(
            // ID
            SettingItem(tag = R.id.login_info_setting_id,
                settingItemType = SettingItemType.default_,
                title = getParentString(R.string.Login_ID),
                value = NAProperties.userId),
            // 언어
            SettingItem(tag = R.id.login_info_setting_language,
                settingItemType = SettingItemType.normalSingleText,
                title = getParentString(R.string.login_info_setting_language),
                value = NAProperties.currLanguage.name),
            // 로그인 부서 설정
            SettingItem(tag = R.id.login_info_setting_dept,
                settingItemType = SettingItemType.normalSingleText,
                title = getParentString(R.string.Config_LoginDept),
                value = gwDeptName),
            // FIDO 기본 로그인 인증 수단
            SettingItem(
                tag = R.id.login_info_setting_default_auth,
                settingItemType = SettingItemType.normalSingleText,
                title = getParentString(R.string.login_info_setting_default_auth),
                value = when {
                    // An empty gwLoginMethod means no FIDO method is chosen and shows the
                    // ID/password label. Any AAID not listed below gets the same label. For
                    // example, "0000#0004" shows the PIN string.
                    NAProperties.gwLoginMethod.isEmpty() -> getParentString(R.string.fido_authenticator_id_pw)
                    else -> {
                        // AAID로 인증 수단 이름을 결정
                        when (NAProperties.gwLoginMethod) {
                            "0000#0008" -> viewController.getString(R.string.fido_authenticator_pattern)
                            "0000#0004" -> viewController.getString(R.string.fido_authenticator_pin)
                            "0000#0002" -> viewController.getString(R.string.fido_authenticator_fp)
                            else -> viewController.getString(R.string.fido_authenticator_id_pw)
                        }
                    }
                }
            ),
            // 자동로그인 설정
            SettingItem(
                tag = R.id.login_info_setting_autologin,
                settingItemType = SettingItemType.btnCheckbox,
                title = getParentString(R.string.Login_AutoLogin),
                checked = NAProperties.autoLogin)
        )

        // list view
        settingAdapter = SettingAdapter(context, settingItems)
        // Buttons inside rows report through onClick using the view's tag, while taps on a whole
        // row go through onItemClick below.
        settingAdapter.setClickListener(this)
        listView.adapter = settingAdapter
        listView.onItemClickListener = this
    }
    
    /**
     * Action codes 6 and 8 both re-render the authenticator row and save login info. Every other
     * code is only logged.
     */
    override fun onDialogAction(action: Int, `object`: Any?) {
        writeLog(31, "onSelect()$action")

        when (action) {
            6, 8 -> {
                // 인증 수단 표시 갱신
                refreshAuthenticatorSummary()
            }
            else -> {}
        }
    }

    /**
     * barPosition is ignored, so every call goes back.
     */
    override fun onPositionChanged(barPosition: Int) {
        viewController.onBackPressed()
    }
    
    /**
     * FIDO 인증 수단 선택 화면을 엽니다.
     * 1. 서버에서 등록된 인증 수단 목록을 먼저 확인
     * 2. 서버에 등록된 수단만 표시하여 선택
     */
    private fun openAuthenticatorSelection() {
        writeLog(31, "gwLoginMethodButtonClick()")
        
        // 1. 로컬에 저장된 FIDO 인증 수단 목록
        val infoList = NAMainViewManager.parantVC.passManager.getLoginInfoList(
            viewController, NAProperties.gwDomain
        )
        writeLog(31, "loginInfoList = $infoList")
        
        val id = NAProperties.userId
        val empId = NAProperties.empId
        val cmpId = NAProperties.cmpId
        
        // Keeps only local entries for the signed-in company, employee and user, so entries stored
        // for other accounts on the same domain never become choices.
        val list = infoList.filter {
            it.cmpId == cmpId && it.empId == empId && it.userId == id
        }
        // Captured by the server callback below, which filters it against what the server reports.
        val aaidList = list.map { it.aaID }
        
        // 2. 서버에서 등록된 인증 수단 조회
        val authenticatorInfo = AuthenticatorInfo().apply {
            userID = NAProperties.userId
            this.empId = NAProperties.empId
            reqType = "APP" 
            deviceID = DeviceUtil.getDeviceId(viewController.applicationContext)
            lang = NAProperties.currLanguage.code
        }
        
        appPassManager.getRegisteredAuthenticators(
            authenticatorInfo,
            object : NAAppPassManager.NAAppPassAuthenticatorResult {
                override fun success(
                    logType: String,
                    authenticators: List<RespAuthenticator>,
                    serverAAIDs: List<String>
                ) {
                    // 3. 서버에 등록된 수단과 로컬 저장 수단의 교집합 계산
                    val availableAAIDs = aaidList.filter { serverAAIDs.contains(it) }
                    // The intersection keeps local order and local entries only. For example,
                    // local [A, B] and server [B, C] give [B]. An AAID known only to the server is
                    // never offered.
                    FidoAuthSelectDialog(viewController, this@LoginSettingViewController, availableAAIDs)
                }

                // The picker still opens on failure, just with nothing to choose.
                override fun fail(logType: String, responseInfo: ResponseInfo) {
                    // 서버 조회 실패시 빈 목록으로 표시
                    FidoAuthSelectDialog(viewController, this@LoginSettingViewController, emptyList())
                }
            }
        )
    }
    
    /**
     * 현재 인증 수단을 기본 인증 항목의 표시값에 반영하고 로그인 정보를 저장합니다.
     */
    fun refreshAuthenticatorSummary() {
        // If the row is missing, the label update is skipped, but saving and notifying still run.
        val defaultAuthItem = settingItems.firstOrNull { it.tag == R.id.login_info_setting_default_auth }
        defaultAuthItem?.let {
            // Same AAID-to-label mapping as in onInitialize, so the row reads the same after a
            // change as on first display.
            val summary = when (NAProperties.gwLoginMethod) {
                "0000#0008" -> getParentString(R.string.fido_authenticator_pattern)
                "0000#0004" -> getParentString(R.string.fido_authenticator_pin)
                "0000#0002" -> getParentString(R.string.fido_authenticator_fp)
                else -> getParentString(R.string.fido_authenticator_id_pw)
            }
            
            it.value = summary
        }

        // Runs on every refresh, so values changed just before, such as those cleared in onResume,
        // always go through saveLoginInfo.
        NAProperties.saveLoginInfo()
        settingAdapter.notifyDataSetChanged()
    }

    /**
     * A null view or a tag that is not an Int returns at once. Auto-login is handled only here,
     * since onItemClick has no branch for it.
     */
    override fun onClick(view: View?) {
        val viewTag = view?.tag
        if (viewTag !is Int) return

        when(viewTag) {
            // FIDO 로그인 설정 (등록된 FIDO 인증 수단 목록 표시)
            R.id.login_info_setting_default_auth -> openAuthenticatorSelection()
            // 기본 부서 설정
            R.id.login_info_setting_dept -> DepartmentSelectDialog(context, this)
            // 언어 설정
            R.id.login_info_setting_language -> LanguageSelectDialog(context, null)
            // 자동로그인 설정
            R.id.login_info_setting_autologin -> {
                // Flips the stored checked flag instead of reading a checkbox state. It then
                // copies the flag to NAProperties.autoLogin before the row is redrawn and login
                // info is saved.
                val autoItem = settingItems.firstOrNull { it.tag == R.id.login_info_setting_autologin }
                autoItem?.let {
                    it.checked = !it.checked
                    NAProperties.autoLogin = it.checked
                    settingAdapter.notifyDataSetChanged()
                    NAProperties.saveLoginInfo()
                }
            }
        }
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        writeLog(31, "onItemClick()")

        // A null parent returns. The item is looked up by position through the list's own adapter.
        val viewAdapter = parent?.adapter ?: return
        // Assumes the adapter holds only SettingItem entries; any other type throws here.
        val item = viewAdapter.getItem(position) as SettingItem

        when(item.tag) {
            // FIDO 로그인 설정 (등록된 FIDO 인증 수단 목록 표시)
            R.id.login_info_setting_default_auth -> openAuthenticatorSelection()
            // 기본 부서 설정
            R.id.login_info_setting_dept -> DepartmentSelectDialog(context, this)
            // 언어 설정
            R.id.login_info_setting_language -> LanguageSelectDialog(context, null)
            else -> {}
        }
    }
    
    /**
     * On every resume the server list is queried again, so a method unregistered elsewhere is
     * noticed when the screen comes back.
     */
    override fun onResume() {
        super.onResume()
        
        val authenticatorInfo = AuthenticatorInfo().apply {
            userID = NAProperties.userId
            empId = NAProperties.empId
            reqType = "APP" 
            deviceID = DeviceUtil.getDeviceId(viewController.applicationContext)
            lang = NAProperties.currLanguage.code
        }
        
        appPassManager.getRegisteredAuthenticators(
            authenticatorInfo,
            object : NAAppPassManager.NAAppPassAuthenticatorResult {
                override fun success(
                    logType: String,
                    authenticators: List<RespAuthenticator>,
                    serverAAIDs: List<String>
                ) {
                    val gwLoginMethod = NAProperties.gwLoginMethod
                    // An empty method never triggers a reset. For example, method "0000#0002" with
                    // server list ["0000#0004"] is cleared, while ["0000#0002"] leaves it as is.
                    if (gwLoginMethod.isNotEmpty() && !serverAAIDs.contains(gwLoginMethod)) {
                        // 로컬에 선택된 인증 수단이 서버에 등록 해제된 경우 -> 선택된 인증 수단을 초기화
                        NAProperties.gwLoginMethod = ""
                        // Auto FIDO login is turned off together with the method.
                        NAProperties.autoLoginFido = false
                        // fidoSelectInit drops to ID_PW unless it is INIT, which is left
                        // unchanged.
                        if (NAProperties.fidoSelectInit != ConstDefine.FidoMode.INIT) NAProperties.fidoSelectInit = ConstDefine.FidoMode.ID_PW
                        
                        // Runs from the async callback and updates the row label, then saves and
                        // redraws, so settingAdapter must already be set.
                        refreshAuthenticatorSummary()
                    }
                }

                // On failure the local selection stays as it is.
                override fun fail(logType: String, responseInfo: ResponseInfo) {
                    // 서버 조회 실패 - 아무것도 하지 않음
                }
            }
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
