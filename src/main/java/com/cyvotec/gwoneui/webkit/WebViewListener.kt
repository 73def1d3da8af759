package com.cyvotec.gwoneui.webkit

import java.util.HashMap

/**
 * Receives page, loading, refresh, download and POST events from an NAWebKitView.
 */
interface WebViewListener {
    fun onDownloadRequested(host: NAWebKitView, url: String, mimeType: String)
    fun onLoadingStateChanged(loading: Boolean)
    fun onWindowClosed(host: NAWebKitView?, data: String?)
    fun onPostRequested(host: NAWebKitView?, url: String, postData: String, headers: HashMap<String, String>?)
    fun onRefreshStateChanged(refreshing: Boolean)

    /** The page asked to close its window: a window closed with no callback data. */
    fun closeWebView(host: NAWebKitView?) = onWindowClosed(host, null)

    /** The page opens another page (e.g. the address book) as a new window. */
    fun openWebView(host: NAWebKitView?, url: String, postData: String) = onPostRequested(host, url, postData, null)
}
