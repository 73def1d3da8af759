/*
 * Runs on the UI thread, posted there by WebEventBridge. It evaluates the event-invoking script in
 * the WebView and tells the completion handler whether the page reported the event as handled.
 */
package com.cyvotec.gwoneui.webkit

import android.webkit.ValueCallback
import com.cyvotec.gwoneui.helper.writeLog

internal class EvaluateJsRunnable(
    private val webView: NAWebView,
    private val script: String,
    private val params: String,
    private val callback: WebEventBridge.CompletionHandler
) : Runnable {
    override fun run() {
        webView.evaluateJavascript(NAWebView.getInvokeEventScript(webView, script, params),
            object : ValueCallback<String> {
                override fun onReceiveValue(value: String) {
                    writeLog(type = 31, value = "return = $value")
                    // A JavaScript boolean true arrives as the text "true". Any other result,
                    // including "false" or "null", counts as not handled.
                    callback.complete("true" == value)
                }
            })
    }
}
