package com.cyvotec.gwoneui.webkit

import java.util.HashMap

/**
 * Receives page, loading, refresh, download and POST events from an NAWebKitView.
 */
interface WebViewListener {
    fun onDownloadRequested(host: NAWebKitView, url: String, mimeType: String)
    fun onLoadingStateChanged(loading: Boolean)
    fun onPageStarted(host: NAWebKitView?, url: String?)
    fun onPostRequested(host: NAWebKitView?, url: String, postData: String, headers: HashMap<String, String>?)
    fun onRefreshStateChanged(refreshing: Boolean)
    fun closeWebView(host: NAWebKitView?)
    fun openWebView(host: NAWebKitView?, url: String, postData: String)
}
