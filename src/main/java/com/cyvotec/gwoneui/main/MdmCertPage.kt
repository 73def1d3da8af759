/*
 * Loads the mobile certificate settings web page for the current user, department and language,
 * with reloading disabled and back presses ignored.
 */
package com.cyvotec.gwoneui.main

import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.webkit.NAWebKitView
import java.util.Random

// =============================================================
//
// 모바일 인증서 설정 페이지
//
// =============================================================
class MdmCertPage : NAWebKitView() {

    override fun initWebView() {
        super.initWebView()

        val domain = ConstDefine.getDomain("")
        val userID = NAProperties.shared.userId
        val deptID = NAProperties.shared.deptId
        val code = NAProperties.shared.currLanguage.code
        val appCode = "GWMOBL"
        // Sent as the ran parameter so each load requests a different URL.
        val randomNumber = Random().nextLong()

        // %d prints the long as signed decimal, so ran can be negative.
        val url = String.format("%s/ekp/moblview/momdm/mdmMeCert?userId=%s&deptId=%s&lang=%s&appCode=%s&ran=%d", domain, userID, deptID, code, appCode, randomNumber)

        reloadable = false
        load(url)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun handleBackPressed() {
        // Don't call super
    }
}
