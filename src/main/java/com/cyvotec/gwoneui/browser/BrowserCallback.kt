package com.cyvotec.gwoneui.browser

/**
 * The browser's own navigation: back through the page history, and closing.
 */
interface BrowserCallback {
    fun goPrevious()
    fun webBrowserViewClose(isGotoHome: Boolean, callbackData: String?)
}
