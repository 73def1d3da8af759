/*
 * Shows the app-store web page in a tab web view, using ConstDefine.appStoreUrl whenever the
 * first-request URL is missing. Reloads and resumes also notify the engine's event bridge, and a
 * missing WebViewListener delegate is looked up again before resuming.
 */
package com.cyvotec.gwoneui.tab

import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.helper.logDebug
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.main.NAMainViewManager
import com.cyvotec.gwoneui.webkit.NAWebKitManager
import com.cyvotec.gwoneui.webkit.NAWebKitView
import com.cyvotec.gwoneui.webkit.WebViewListener

class AppStoreFragment: NAWebKitView() {

    override fun reloadFirstRequest() {
        if(firstReqUrl.isNullOrEmpty())
            firstReqUrl = ConstDefine.appStoreUrl
        super.reloadFirstRequest()
        // Runs after the base reload, so the bridge is told to resume only once the first request
        // has been reissued.
        NAWebKitManager.engine.eventBridge!!.notifyResume()
    }

    override fun initWebView() {
        super.initWebView()
        val appStoreUrl = ConstDefine.appStoreUrl
        firstReqUrl = appStoreUrl
        load(appStoreUrl) // 앱스토어 url을 첫 요청으로 설정
    }

    override fun onResume() {
        // The delegate is null when this fragment was not built by MainTabFragment's lazy
        // initializer, so it is fetched by the main tab view's tag before the base resume can use
        // it.
        if (webKitViewDelegate == null) {
            logDebug("....... webKitViewDelegate 재설정  .....")
            webKitViewDelegate = NAMainViewManager.findView<WebViewListener>("NAMainTabView")
        }
        super.onResume()
        writeLog(31, "onDataRefresh...")
        // Each resume of this tab, not only the first one, asks the bridge to refresh data.
        NAWebKitManager.engine.eventBridge!!.notifyDataRefresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
