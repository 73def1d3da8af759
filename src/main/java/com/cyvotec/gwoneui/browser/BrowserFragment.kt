/*
 * Browser page fragment that clears the host's toolbar buttons when its web view is set up. It
 * reads URL, POST data and headers from its arguments, keeps them as the first request and loads
 * them. On resume it reconnects its delegate to the browser view before the base resume runs.
 */
package com.cyvotec.gwoneui.browser

import com.cyvotec.gwoneui.helper.logDebug
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.main.NAMainViewManager
import com.cyvotec.gwoneui.webkit.NAWebKitView

class BrowserFragment : NAWebKitView() {

    companion object {
        const val PARAM_URL:String = "url"
        const val PARAM_POST_DATA:String = "postData"
        const val PARAM_HEADERS:String = "headers"
    }

    override fun initWebView() {
        super.initWebView()

        browserView?.clearToolbarButtons()

        var url = ""
        var postData = ""
        var headers: HashMap<String, String>? = null
        // With no arguments, or a missing key, the URL and POST body fall back to empty strings;
        // headers stay null unless the stored value is a HashMap.
        if (arguments != null) {
            url = arguments!!.getString(PARAM_URL, "")
            postData = arguments!!.getString(PARAM_POST_DATA, "")
            headers = arguments!!.getSerializable(PARAM_HEADERS) as? HashMap<String, String>
        }

        writeLog(31, "url = $url\npostData = $postData")

        firstReqUrl = url
        firstReqPostData = postData

        this.headers = headers

        loadHome(url, postData, headers)

    }

    override fun onResume() {

        // If browserView is also null, it is looked up by name through NAMainViewManager, and the
        // delegate takes whatever that lookup returns.
        if (webKitViewDelegate == null) {
            logDebug("....... webKitViewDelegate 재설정  .....")
            if (browserView != null) {
                webKitViewDelegate = browserView
            } else {
                browserView = NAMainViewManager.findView<NAWebBrowserView>("NAWebBrowserView")
                webKitViewDelegate = browserView
            }
        }

        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
