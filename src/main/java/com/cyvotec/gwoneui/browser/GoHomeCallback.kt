/*
 * Completion handler that always goes to the home screen once the event bridge finishes, whether
 * or not the page handled the event.
 */
package com.cyvotec.gwoneui.browser

import com.cyvotec.gwoneui.main.NAMainViewManager
import com.cyvotec.gwoneui.webkit.WebEventBridge

object GoHomeCallback : WebEventBridge.CompletionHandler {
    override fun complete(isHandled: Boolean) {
        NAMainViewManager.gotoHome()
    }
}
