/*
 * Shows the FIDO authenticator rows for fingerprint, PIN and pattern and lets the user register or
 * deregister each one. Each onResume posts a request, 500 ms later, for the user's registered
 * authenticators and the AAIDs the server offers. AuthenticatorListCallback stores both lists, and
 * updateFidoAuthenticators rebuilds settingItems, which the adapter shows. A tap maps the row's
 * tag to an AAID and opens a confirm dialog; confirming runs RegisterRunnable or
 * DeregisterRunnable, which read pendingAaid. While the registering flag is set, loads are
 * skipped, and the list refreshes only on a later resume.
 */
package com.cyvotec.gwoneui.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.components.BaseFragment
import com.cyvotec.gwoneui.components.NANavigationBar
import com.cyvotec.gwoneui.components.PositionListener
import com.cyvotec.gwoneui.components.ToolbarBadge
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.SettingItemType
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.main.NAMainViewManager
import com.cyvotec.naonpasslib.fido.AuthenticatorInfo
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.common.DeviceUtil
import com.cyvotec.naonpasslib.fido.gson.response.RespAuthenticator
import com.cyvotec.naonpasslib.fido.http.ResponseInfo

class FidoSettingFragment : BaseFragment(), PositionListener, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * navigationBar and listView are bound in onCreateView and settingAdapter in onInitialize;
     * reading them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var navigationBar: NANavigationBar
    lateinit var listView: ListView
    lateinit var settingAdapter: SettingAdapter

    /**
     * Null until the first successful load. A failed load keeps the last list, which the rows
     * show.
     */
    private var authenticators: List<RespAuthenticator>? = null
    // Set while a registration or deregistration is in progress; blocks reloading the list
    private var registering = false

    /**
     * The adapter gets this same list instance in onInitialize, so rows change by clearing and
     * refilling it in place and then notifying the adapter; assigning a new list would leave the
     * adapter showing the old one.
     */
    private var settingItems = ArrayList<SettingItem>()
    /**
     * AAIDs the server reports. A row appears only for an AAID in this list, so it stays empty,
     * and no rows show, until the first successful load.
     */
    private var serverAAIDs: List<String> = ArrayList()
    /**
     * Written by showAuthDialog and read only later, when the user confirms, by RegisterRunnable
     * or DeregisterRunnable.
     */
    private var pendingAaid = ""

    /**
     * Resolved from the parent controller on first use, not at construction, so the parent must be
     * set before any load or deregistration.
     */
    private val authManager: NAAppPassManager by lazy {
        NAMainViewManager.parantVC.passManager
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.content_setting_list, container, false)

        navigationBar = view.findViewById(R.id.setting_navigation_bar)
        listView = view.findViewById(R.id.setting_listview)

        return view
    }

    override fun onInitialize() {
        blockTouch()

        navigationBar.setTitle(getParentString(R.string.login_auth_setting_title))
        val icBack = ToolbarBadge(count = R.drawable.icon_back)
        navigationBar.leftIconProvider = icBack
        val icRight = ToolbarBadge()
        navigationBar.rightIconProvider = icRight
        navigationBar.listener = this
        navigationBar.invalidate()

        // The adapter wraps settingItems, and this fragment receives both the adapter's view
        // clicks and the list's item clicks.
        settingAdapter = SettingAdapter(context, settingItems)
        settingAdapter.setClickListener(this)
        listView.adapter = settingAdapter
        listView.onItemClickListener = this
    }


    override fun onResume() {
        super.onResume()
        // Each resume posts a fresh load; if a flow is still in progress when it fires,
        // requestAuthenticators returns without loading.
        viewController.handler.postDelayed({ requestAuthenticators() }, 500)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The index is ignored, so any navigation bar position change goes back and hides the progress
     * bar.
     */
    override fun onPositionChanged(index: Int) {
        viewController.onBackPressed()
        NAMainViewManager.hideProgressBar()
    }

    override fun onClick(view: View?) {
        // A view with no tag gives null and the click is ignored.
        val tag = view?.tag as Int?
        if (tag != null) {
            // Before the first successful load authenticators is null, so every method counts as
            // not registered and the register dialog opens.
            val fingerprintRegistered = authenticators?.any { it.aaID == "0000#0002" } ?: false
            val pinRegistered = authenticators?.any { it.aaID == "0000#0004" } ?: false
            val patternRegistered = authenticators?.any { it.aaID == "0000#0008" } ?: false
            // Tags other than the three setting ids do nothing.
            when (tag) {
                R.id.auth_setting_bio -> showAuthDialog(fingerprintRegistered, "0000#0002")
                R.id.auth_setting_pin -> showAuthDialog(pinRegistered, "0000#0004")
                R.id.auth_setting_pattern -> showAuthDialog(patternRegistered, "0000#0008")
            }
        }
    }

    /**
     * Same dispatch as onClick, but the tag comes from the SettingItem at the tapped position
     * rather than from the view.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        parent?.adapter?.let {
            val item = it.getItem(position) as SettingItem
            val fingerprintRegistered = authenticators?.any { auth -> auth.aaID == "0000#0002" } ?: false
            val pinRegistered = authenticators?.any { auth -> auth.aaID == "0000#0004" } ?: false
            val patternRegistered = authenticators?.any { auth -> auth.aaID == "0000#0008" } ?: false
            when (item.tag) {
                R.id.auth_setting_bio -> showAuthDialog(fingerprintRegistered, "0000#0002")
                R.id.auth_setting_pin -> showAuthDialog(pinRegistered, "0000#0004")
                R.id.auth_setting_pattern -> showAuthDialog(patternRegistered, "0000#0008")
            }
        }
    }

    private fun requestAuthenticators() {
        writeLog(31, "requestGetAuthenticator()")
        // Returning before showProgressBar means no spinner is shown for a skipped load.
        if (registering) {
            writeLog(31, ">>> 요청 중지")
            return
        }
        // Hidden again by either AuthenticatorListCallback method, after the rows are rebuilt.
        NAMainViewManager.showProgressBar()

        val userInfo = AuthenticatorInfo().apply {
            setUserID(NAProperties.userId)
            setEmpId(NAProperties.empId)
            setReqType("APP")
            setDeviceID(DeviceUtil.getDeviceId(viewController.applicationContext))
            setLang(NAProperties.currLanguage.code)
        }
        val callback = AuthenticatorListCallback(this@FidoSettingFragment)
        authManager.getRegisteredAuthenticators(userInfo, callback)
    }

    /**
     * Marks a flow as in progress before the dialog opens. Cancelling the dialog, the register
     * result and the deregister callbacks set it back to false.
     */
    private fun showAuthDialog(reged: Boolean, aaid: String) {
        registering = true
        // The confirm runnables take only the fragment, so the AAID is kept here for them to read
        // when they run.
        pendingAaid = aaid
        var message = ""
        // A registered method offers deregistration and an unregistered one offers registration;
        // in both dialogs, cancel only clears the flag.
        if (reged) {
            when (aaid) {
                "0000#0002" -> message = getParentString(R.string.fido_fp_dereg_message)
                "0000#0004" -> message = getParentString(R.string.fido_pin_dereg_message)
                "0000#0008" -> message = getParentString(R.string.fido_pattern_dereg_message)
            }
            // Cancelling ends the flow, so the next resume reloads the list again.
            NAMainViewManager.parantVC.showConfirmDialog(
                message,
                DeregisterRunnable(this),
                Runnable { registering = false }
            )
        } else {
            when (aaid) {
                "0000#0002" -> message = getParentString(R.string.fido_fp_reg_message)
                "0000#0004" -> message = getParentString(R.string.fido_pin_reg_message)
                "0000#0008" -> message = getParentString(R.string.fido_pattern_reg_message)
            }
            NAMainViewManager.parantVC.showConfirmDialog(
                message,
                RegisterRunnable(this),
                Runnable { registering = false }
            )
        }
    }

    /**
     * Unlike the list request, this one also sends the AAID, department ID and a facet ID;
     * DeregisterCallback gets the same AAID to compare with the saved login method.
     */
    private fun requestDeregister(aaid: String) {
        writeLog(31, "UIConfig requestDeRegister()")
        val info = AuthenticatorInfo().apply {
            setAaID(aaid)
            setUserID(NAProperties.userId)
            setDeptId(NAProperties.deptId)
            setEmpId(NAProperties.empId)
            setReqType("APP")
            setDeviceID(DeviceUtil.getDeviceId(viewController.applicationContext))
            createFacetID(viewController.applicationContext)
            setLang(NAProperties.currLanguage.code)
        }
        authManager.deRegister(viewController, info, DeregisterCallback(this, aaid))
    }

    /**
     * Rebuilds the rows from serverAAIDs and authenticators. For example, with server AAIDs
     * ["0000#0004", "0000#0008"] and only "0000#0004" registered, it shows a PIN row with the
     * deregister text and a pattern row with the register text, and no fingerprint row even if the
     * device supports one.
     */
    fun updateFidoAuthenticators() {
        writeLog(31, "updateFidoAuthenticators()")

        // A detached fragment returns without touching settingItems or the adapter.
        if (this.isDetached) return

        // Any nonzero result counts as available; the fingerprint row needs both this and the
        // server AAID.
        val fingerprintAvailable = authManager.isFingerprintAvaliable() != 0
        val fingerprintRegistered = authenticators?.any { it.aaID == "0000#0002" } ?: false
        val pinRegistered = authenticators?.any { it.aaID == "0000#0004" } ?: false
        val patternRegistered = authenticators?.any { it.aaID == "0000#0008" } ?: false

        // Returns with the rows untouched until a load has succeeded; the flags above then go
        // unused.
        if (authenticators == null) return

        // Row order is fixed by the three blocks below: fingerprint, PIN, pattern.
        settingItems.clear()

        if (fingerprintAvailable && serverAAIDs.contains("0000#0002")) {
            settingItems.add(
                SettingItem(
                    tag = R.id.auth_setting_bio,
                    settingItemType = SettingItemType.normalSingleText,
                    title = getParentString(R.string.fido_authenticator_fp),
                    value = if (fingerprintRegistered) getParentString(R.string.fido_authenticator_setting_dereg) else getParentString(
                        R.string.fido_authenticator_setting_reg
                    )
                )
            )
        }

        if (serverAAIDs.contains("0000#0004")) {
            settingItems.add(
                SettingItem(
                    tag = R.id.auth_setting_pin,
                    settingItemType = SettingItemType.normalSingleText,
                    title = getParentString(R.string.fido_authenticator_pin),
                    value = if (pinRegistered) getParentString(R.string.fido_authenticator_setting_dereg) else getParentString(
                        R.string.fido_authenticator_setting_reg
                    )
                )
            )
        }

        if (serverAAIDs.contains("0000#0008")) {
            settingItems.add(
                SettingItem(
                    tag = R.id.auth_setting_pattern,
                    settingItemType = SettingItemType.normalSingleText,
                    title = getParentString(R.string.fido_authenticator_pattern),
                    value = if (patternRegistered) getParentString(R.string.fido_authenticator_setting_dereg) else getParentString(
                        R.string.fido_authenticator_setting_reg
                    )
                )
            )
        }
        settingAdapter.notifyDataSetChanged()
    }

    /**
     * As a nested class it can write the fragment's private fields; it keeps a direct reference to
     * the fragment for the whole request.
     */
    private class AuthenticatorListCallback(
        private val owner: FidoSettingFragment
    ) : NAAppPassManager.NAAppPassAuthenticatorResult {
        override fun success(
            s: String,
            authenticator: List<RespAuthenticator>,
            serverAAID: List<String>
        ) {
            // authenticators and serverAAIDs are updated only on success. On failure the previous
            // lists are kept.
            owner.authenticators = authenticator
            owner.serverAAIDs = serverAAID
            // Rows are rebuilt before the spinner hides.
            owner.updateFidoAuthenticators()
            NAMainViewManager.hideProgressBar()
        }

        override fun fail(result: String, responseInfo: ResponseInfo) {
            // The last loaded list stays, so the screen keeps its rows and taps act on the same
            // state the rows show.
            owner.updateFidoAuthenticators()
            NAMainViewManager.hideProgressBar()
        }
    }

    /**
     * Confirm action for registration. It hands pendingAaid to the parent's register check, and
     * that callback clears the flag whatever the result. The list is not reloaded here; the next
     * resume does that.
     */
    private class RegisterRunnable(
        private val owner: FidoSettingFragment
    ) : Runnable {
        override fun run() {
            NAMainViewManager.parantVC.checkFidoSettingRegister(
                owner.pendingAaid
            ) { result, _ -> owner.registering = false }
        }
    }

    /**
     * Confirm action for deregistration; pendingAaid is read when the user confirms, not when the
     * runnable is built.
     */
    private class DeregisterRunnable(
        private val owner: FidoSettingFragment
    ) : Runnable {
        override fun run() {
            owner.requestDeregister(owner.pendingAaid)
        }
    }

    /**
     * Clears the flag on either outcome. On success, a saved login method equal to the removed
     * AAID is reset before the login info is saved, and saveLoginInfo runs even when nothing
     * changed. The list is not reloaded here.
     */
    private class DeregisterCallback(
        private val owner: FidoSettingFragment,
        private val aaid: String
    ) : NAAppPassManager.NAAppPassResult {
        override fun success(result: String, responseInfo: ResponseInfo) {
            owner.registering = false
            if (NAProperties.gwLoginMethod == aaid) {
                NAProperties.gwLoginMethod = ""
            }
            NAProperties.saveLoginInfo()
        }

        override fun fail(result: String, responseInfo: ResponseInfo) {
            owner.registering = false
        }
    }
}
