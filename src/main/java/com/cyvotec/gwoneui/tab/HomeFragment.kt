/*
 * Hosts the home page in a tab web view; the first request falls back to ConstDefine.gwHomeUrl
 * whenever it is unset. Links that stay on home or post URLs load in place, and any other URL goes
 * to the main view manager's browser view. A missing listener delegate is restored on resume.
 */
package com.cyvotec.gwoneui.tab

import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.helper.logDebug
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.main.NAMainViewManager
import com.cyvotec.gwoneui.webkit.NAWebKitView
import com.cyvotec.gwoneui.webkit.WebViewListener

class HomeFragment: NAWebKitView() {

    /**
     * Keeps a first URL already set by initWebView and only fills it when it is null or empty.
     */
    override fun reloadFirstRequest() {
        if(firstReqUrl.isNullOrEmpty())
            firstReqUrl = ConstDefine.gwHomeUrl
        super.reloadFirstRequest()
    }

    override fun initWebView() {
        super.initWebView()
        val gwHomeUrl = ConstDefine.gwHomeUrl
        firstReqUrl = gwHomeUrl
        load(gwHomeUrl) // 홈 url을 첫 요청으로 설정
    }

    override fun onResume() {
        if (webKitViewDelegate == null) {
            logDebug("....... webKitViewDelegate 재설정  .....")
            webKitViewDelegate = NAMainViewManager.findView<WebViewListener>("NAMainTabView")
        }
        super.onResume()
    }

    override fun shouldOverrideUrl(naView: NAWebKitView?, url: String): Boolean {
        var result = false

        writeLog(31, "webViewShouldStart()")
        // Returning false lets this web view load the URL itself; for any other URL the browser
        // view opens and true stops this view, so an external link leaves the home tab on its
        // current page.
        if (ConstDefine.isGwHomeUrl(url) || ConstDefine.isGwPostUrl(url)) {
            return false
        } else {
            result = true
            NAMainViewManager.openWebBrowserView(url)
        }
        return result
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
