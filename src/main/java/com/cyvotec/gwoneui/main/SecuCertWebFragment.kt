/*
 * Web view fragment that loads ConstDefine.getDomain() joined with NAProperties.secuCertURL,
 * logging the URL and disabling reload first.
 */
package com.cyvotec.gwoneui.main

import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.webkit.NAWebKitView

class SecuCertWebFragment : NAWebKitView() {

    override fun initWebView() {
        super.initWebView()

        var url = ConstDefine.getDomain() + NAProperties.secuCertURL
        writeLog(31, "url = $url")
        reloadable = false
        load(url)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Does not call super, so the base back handling never runs from here.
     */
    override fun handleBackPressed() {
        // 뒤로가기 동작 없음
    }
}
