/*
 * Shows the push-notification settings screen: a master switch plus optional mail, note and bio
 * switches, built from bit masks kept in NAProperties. On resume, after a 500 ms delay, it gets
 * the FCM token and asks the server for push settings, and a successful reply rebuilds the list
 * through updateNoticeKindUi. Toggling a switch works out a new notice-kind mask or device status
 * and sends it with the token; on success the mask is stored and the settings are fetched again,
 * so the list is rebuilt the same way. The shared progress bar marks a request in flight, and
 * onTouch swallows row touches while it shows. requestKind and requestDeviceStatus carry the
 * toggled values from the request to its success handler.
 */
package com.cyvotec.gwoneui.setting

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ListView
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.components.BaseFragment
import com.cyvotec.gwoneui.components.NANavigationBar
import com.cyvotec.gwoneui.components.NAViewController
import com.cyvotec.gwoneui.components.PositionListener
import com.cyvotec.gwoneui.components.ToolbarBadge
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.DeviceStatusType
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.NoticeKindType
import com.cyvotec.gwoneui.datastore.SettingItemType
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.http.PushResponseInfo
import com.cyvotec.gwoneui.http.ServerResponseInfo
import com.cyvotec.gwoneui.http.ResultListenerAdapter
import com.cyvotec.gwoneui.http.ServerApi
import com.cyvotec.gwoneui.main.NAMainViewManager
import com.cyvotec.naonpasslib.fido.NAAppPassManager

/**
 * Serves as the navigation bar listener, the switch listener and the row touch listener for its
 * own list.
 */
class PushSettingFragment : BaseFragment(), PositionListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener {
    lateinit var navgationBar: NANavigationBar
    lateinit var listView: ListView
    lateinit var settingAdapter: SettingAdapter
    /**
     * Mask sent by the last toggle request; it is copied into NAProperties.noticeKind only on
     * success and reset to 0 after a settings reload or an error.
     */
    private var requestKind : Int = 0
    private var settingItems: ArrayList<SettingItem> = ArrayList()
    /**
     * Device status string sent with a toggle request; a per-kind toggle reuses the stored status,
     * and the master switch picks use or stop.
     */
    private var requestDeviceStatus : String = DeviceStatusType.use.value
    /**
     * The pending delayed fetch, kept so that onPause can cancel it before it runs.
     */
    private var pushSettingFetch: Runnable? = null
    /**
     * Handles replies to requestPushSetting, both from the resume fetch and from the reload after
     * a successful change.
     */
    internal val pushSettingCallback = object: ResultListenerAdapter() {
        override fun onSuccess(responseInfo: ServerResponseInfo) {
            handleSuccessPushInfo()
        }
        override fun onError(responseInfo: ServerResponseInfo) {
            handleErrorPushInfo(responseInfo)
        }
    }
    private val pushNotiCallback = PushNotiResponseListener()

    /**
     * Handles replies to a change request; errors go to the same handler as the settings fetch.
     */
    internal inner class PushNotiResponseListener : ResultListenerAdapter() {
        override fun onSuccess(responseInfo: ServerResponseInfo) {
            onPushNotiSuccess()
        }

        override fun onError(responseInfo: ServerResponseInfo) {
            handleErrorPushInfo(responseInfo)
        }
    }

    /**
     * onInitialize reads the lateinit navgationBar and listView, so it must run only after these
     * are assigned here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.content_setting_list, container, false)
            this.navgationBar = view.findViewById(R.id.setting_navigation_bar)
            this.listView = view.findViewById(R.id.setting_listview)
        return view
    }

    override fun onInitialize(){
        blockTouch()

        this.navgationBar.setTitle(this.getParentString(R.string.push_setting_title))
        this.navgationBar.leftIconProvider = ToolbarBadge("", R.drawable.icon_back)
        this.navgationBar.rightIconProvider = ToolbarBadge()
        // Makes onPositionChanged receive the bar's icon taps.
        this.navgationBar.listener = this
        this.navgationBar.invalidate()

        // updateNoticeKindUi later refills settingItems and then notifies this adapter.
        this.settingAdapter = SettingAdapter(this.context, this.settingItems)
        this.settingAdapter.setTouchListener((this))
        this.listView.adapter = this.settingAdapter
    }

    /**
     * Returning true consumes the touch while the progress bar is visible, so a switch cannot be
     * flipped while a request is still running; false lets the row handle it normally.
     */
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        if (NAMainViewManager.getInstance().getProgressVisibility() == View.VISIBLE) {
            writeLog(31, "onTouch ... block")
            return true
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        val fetch = Runnable {//FCM
            FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(object :
                OnSuccessListener<InstanceIdResult> {
                override fun onSuccess(instanceIdResult: InstanceIdResult) {
                    val newToken = instanceIdResult.token
                    // With an empty token nothing is requested and no progress is shown, so the
                    // list keeps its current rows.
                    if (TextUtils.isEmpty(newToken)) {
                        return;
                    }

                    // The progress bar appears only once a token is in hand, just before the
                    // request.
                    NAMainViewManager.getInstance().showProgressBar()
                    ServerApi.getInstance().requestPushSetting(
                        ConstDefine.mobileDomain + ConstDefine.OPA_PUSH_URL_GET_PUSHSETTINGINFO,
                        NAProperties.empId,
                        newToken,
                        pushSettingCallback
                    )
                }
            })
        }
        // Stored before posting so onPause can remove this exact Runnable.
        pushSettingFetch = fetch
        this.viewController.handler.postDelayed(fetch, 500)
    }

    override fun onPause() {
        super.onPause()
        // Removal only stops a fetch that has not run yet; a token lookup that has already started
        // still completes and sends its request.
        pushSettingFetch?.let { this.viewController.handler.removeCallbacks(it) }
        pushSettingFetch = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        writeLog(31, "onCheckedChanged()")
        val tag = button?.tag
        // The row tag must be an Int view id; a missing or non-Int tag makes the toggle a no-op.
        val id = tag as? Int? ?: return

        writeLog(31, "id = $id")
        when(id){
            // Master switch: the notice-kind mask is sent unchanged and only the device status
            // flips between use and stop.
            R.id.push_setting_all -> {
                NAProperties.pushEnable = isChecked
                requestDeviceStatus = if (isChecked) { DeviceStatusType.use.value } else {DeviceStatusType.stop.value }
                requestKind = NAProperties.noticeKind

                FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { result ->
                    val newToken = result?.token
                    if (!TextUtils.isEmpty(newToken)) {
                        NAMainViewManager.getInstance().showProgressBar()
                        ServerApi.getInstance().requestPushNotiInfo(
                            ConstDefine.mobileDomain + ConstDefine.OPA_PUSH_URL_SET_MOBLNOTIINFO,
                            NAProperties.empId,
                            newToken,
                            requestKind.toString(),
                            NAProperties.currLanguage.code,
                            requestDeviceStatus,
                            pushNotiCallback
                        )
                    }
                }
            }
            // Per-kind switches: each maps to one flag of the notice-kind mask, while the device
            // status stays as stored.
            R.id.push_setting_mail, R.id.push_setting_note, R.id.push_setting_bio -> {
                val typeValue  = when(id){
                    R.id.push_setting_mail -> NoticeKindType.mail.value
                    R.id.push_setting_note -> NoticeKindType.note.value
                    R.id.push_setting_bio -> NoticeKindType.bio.value
                    else -> NoticeKindType.none.value
                }

                // With a mask of 3 and a flag of 2, checking gives 3 or 2 = 3 and unchecking gives
                // 3 xor 2 = 1; a mask of 0 is sent unchanged when unchecking.
                var currentKind = NAProperties.noticeKind
                if(isChecked) {
                    currentKind = currentKind or typeValue
                } else {
                    currentKind =
                        if(currentKind != 0 ) {
                            currentKind xor typeValue
                        } else
                            currentKind
                }
                this.requestKind = currentKind
                requestDeviceStatus = NAProperties.deviceStatus

                // The progress bar is shown before the token is fetched, so onTouch blocks another
                // toggle until this request finishes.
                NAMainViewManager.getInstance().showProgressBar()
                //FCM
                FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { result ->
                    val newToken = result?.token
                    if (!TextUtils.isEmpty(newToken)) {
                        NAMainViewManager.getInstance().showProgressBar()
                        ServerApi.getInstance().requestPushNotiInfo(
                            ConstDefine.mobileDomain + ConstDefine.OPA_PUSH_URL_SET_MOBLNOTIINFO,
                            NAProperties.empId,
                            newToken,
                            requestKind.toString(),
                            NAProperties.currLanguage.code,
                            requestDeviceStatus,
                            pushNotiCallback
                        )
                    } else {
                        // The progress bar shown before the token lookup is hidden again when no
                        // usable token arrives or the lookup fails.
                        NAMainViewManager.getInstance().hideProgressBar()
                    }
                }.addOnFailureListener { NAMainViewManager.getInstance().hideProgressBar() }
            }
        }
    }

    /**
     * Rebuilds the rows from NAProperties rather than from the switches, so it also rolls the
     * screen back after a failed request. The listener is removed first so that checked states
     * applied during the rebuild are not taken as user toggles.
     */
    fun updateNoticeKindUi(){
        writeLog(31, "updateNoticeKindUi")
        // Skips the rebuild once the fragment is detached or removed from its activity.
        if(isDetached || !isAdded) return
        this.settingAdapter.setCheckedChangeListener(null as CompoundButton.OnCheckedChangeListener?)

        val nkind = NAProperties.noticeKind
        val mkind = NAProperties.moduleKind
        val dstat = NAProperties.deviceStatus

        // moduleKind decides which kind rows exist, and noticeKind decides whether each is
        // checked; a mail flag set only in moduleKind gives an unchecked mail row.
        val enableMail = (mkind and NoticeKindType.mail.value) > 0
        val enableNote = (mkind and NoticeKindType.note.value) > 0
        val enableBio = (mkind and NoticeKindType.bio.value) > 0

        // Push counts as on for any device status other than the stop value.
        val pushEnable = (DeviceStatusType.stop.value != dstat)
        val mailEnable = (nkind and NoticeKindType.mail.value) > 0
        val noteEnable = (nkind and NoticeKindType.note.value) > 0

        val ret = NAAppPassManager.getInstance(this.viewController).isFidoAvaliable()
        // The bio switch shows checked only when its flag is set and the FIDO check also passes.
        val bioEnable = (nkind and NoticeKindType.bio.value) > 0 && ret

        this.settingItems.clear()
        // Recomputed from deviceStatus, so a pushEnable set by a master toggle that never
        // succeeded is overwritten here.
        NAProperties.pushEnable = pushEnable
        this.settingItems.add(
            SettingItem(
                R.id.push_setting_all,
                SettingItemType.switch,
                0,
                null,
                this.getParentString(R.string.Config_SetAlarm),
                null,
                null,
                pushEnable,
                null,
                null,
                null))

        // When push is off, the master switch is the only row.
        if(pushEnable) {
            if(enableMail) {
                this.settingItems.add(
                    SettingItem(
                        R.id.push_setting_mail,
                        SettingItemType.switch,
                        0,
                        null,
                        this.getParentString(R.string.config_push_mail),
                        null,
                        null,
                        mailEnable,
                        null,
                        null,
                        null))
            }

            if(enableNote) {
                this.settingItems.add(
                    SettingItem(
                        R.id.push_setting_note,
                        SettingItemType.switch,
                        0,
                        null,
                        this.getParentString(R.string.config_push_note),
                        null,
                        null,
                        noteEnable,
                        null,
                        null,
                        null))
            }
            if(enableBio) {
                this.settingItems.add(
                    SettingItem(
                        R.id.push_setting_bio,
                        SettingItemType.switch,
                        0,
                        null,
                        this.getParentString(R.string.config_push_bio),
                        null,
                        null,
                        bioEnable,
                        null,
                        null,
                        null))

                // A plain text row under the bio switch, added only together with it.
                this.settingItems.add(
                    SettingItem(
                        R.id.push_setting_bio_description,
                        SettingItemType.default_,
                        0,
                        null,
                        this.getParentString(R.string.push_setting_bio_description),
                        null,
                        null,
                        false,
                        null,
                        null,
                        null))
            }
        }
        this.settingAdapter.notifyDataSetChanged()
        // Reattached only after the adapter is notified, so user toggles are handled again.
        this.settingAdapter.setCheckedChangeListener(this)
    }

    /**
     * The progress bar from the toggle stays up through this reload and is hidden by
     * handleSuccessPushInfo or handleErrorPushInfo.
     */
    private fun onPushNotiSuccess(){
        writeLog(31, "successPushNotiInfo()")
        writeLog(31, "requestDeviceStatus = $requestDeviceStatus")
        writeLog(31, "requestKind = $requestKind")
        // For a master toggle requestKind already equals the stored mask, so only per-kind toggles
        // change it here.
        NAProperties.noticeKind = requestKind
        // Reload the push settings with the current token
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { instanceIdResult ->
            val newToken = instanceIdResult.token
            if (!TextUtils.isEmpty(newToken)) {
                ServerApi.getInstance().requestPushSetting(
                    ConstDefine.mobileDomain + ConstDefine.OPA_PUSH_URL_GET_PUSHSETTINGINFO,
                    NAProperties.empId,
                    newToken,
                    pushSettingCallback
                )
            }
        }
    }

    /**
     * Runs after a settings fetch, either on resume or as the reload that follows a successful
     * change.
     */
    private fun handleSuccessPushInfo(){
        this.updateNoticeKindUi()
        requestKind = 0
        NAMainViewManager.getInstance().hideProgressBar()
    }

    private fun handleErrorPushInfo(responseInfo: ServerResponseInfo){
        writeLog(31, "errorPushInfo()")
        // Once the fragment is no longer added, only the progress bar is cleared and no rows or
        // dialog are touched.
        if (!isAdded) {
            NAMainViewManager.getInstance().hideProgressBar()
            return
        }

        // Rebuilding from the unchanged NAProperties puts the failed switch back in its earlier
        // state.
        this.updateNoticeKindUi()
        requestKind = 0

        val pushResponseInfo = responseInfo as? PushResponseInfo
        // The message comes from serverErrMsg first, then resultMsg, then the default server error
        // string; a response that is not a PushResponseInfo always gets the default.
        val msg = if (pushResponseInfo != null && !pushResponseInfo.serverErrMsg.isNullOrEmpty()) {
            pushResponseInfo.serverErrMsg!!
        } else if (pushResponseInfo != null && !pushResponseInfo.resultMsg.isNullOrEmpty()) {
            pushResponseInfo.resultMsg!!
        } else {
            this.getParentString(R.string.error_default_server_message)
        }

        this.viewController.showMessage(this.getParentString(R.string.Information), msg)
        NAMainViewManager.getInstance().hideProgressBar()
    }

    /**
     * Any bar position goes back, and the progress bar is hidden so it is not left showing after
     * leaving.
     */
    override fun onPositionChanged(position: Int) {
        this.viewController.onBackPressed()
        NAMainViewManager.getInstance().hideProgressBar()
    }
}
