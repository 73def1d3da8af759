/*
 * Shows the change-password web page. When the web view is set up, it builds a URL from the
 * current language, the user ID and the company ID of the user's department, then loads it with
 * reloading turned off. Closing the window removes the page through the main view manager, and
 * back presses are ignored.
 */
package com.cyvotec.gwoneui.main

import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.webkit.NAWebKitView

// =============================================================
//
// 비밀번호 변경 페이지
//
// =============================================================
class ChangePasswordPage : NAWebKitView() {

    override fun initWebView() {
        super.initWebView()

        val langCD = NAProperties.shared.currLanguage.code
        val userID: String = NAProperties.shared.userId
        val deptID = NAProperties.shared.deptId
        // A department that cannot be found, or one without a company, gives an empty cmpId in the
        // URL.
        val cmpID = NADataStore.findDepartment(deptID)?.cmpId ?: ""

        val url = ConstDefine.getDomain()+"/ekp/moblview/openapi/IF_HAPP_010_changePassword?langCd="+langCD+"&userId="+userID+"&cmpId="+cmpID
        writeLog(tag, "url = $url")
        reloadable = false
        load(url)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onWindowClose() {
        NAMainViewManager.parantVC.removeFragment(this.viewTag)
    }

    override fun handleBackPressed() {
        // Don't call super
    }
}
