/*
 * Applies the map to the buttons of the view registered as NAWebBrowserView; a null map or a
 * missing view makes it do nothing.
 */
package com.cyvotec.gwoneui.main

import com.cyvotec.gwoneui.browser.NAWebBrowserView

internal class WebBrowserMapRunnable(private val map: Map<String, Any>?) : Runnable {
    override fun run() {
        if (map != null) {
            val view = NAMainViewManager.findView<NAWebBrowserView>("NAWebBrowserView")
            if (view != null) {
                view.setEnableButtons(map)
            }
        }
    }
}
