/*
 * Completion handler that runs its stored action once the event bridge answers: kind 0 runs it
 * only when the page left the event unhandled, while kinds 1 and 2 always run it.
 */
package com.cyvotec.gwoneui.browser

import com.cyvotec.gwoneui.webkit.WebEventBridge

class WebBrowserCallback(private val kind:Int,
                         private val action:() -> Unit) : WebEventBridge.CompletionHandler {
    override fun complete(isHandled: Boolean) {
        when (kind) {
            0 -> {
                if ( isHandled == false) {
                    action()
                }
            }

            1 -> {
                action()
            }
            2 -> {
                action()
            }
            else -> {
                throw NullPointerException()
            }

        }
    }
}
