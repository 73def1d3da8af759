/*
 * Keeps a name-to-ParamHolder registry filled through addHandler and removeHandler, where each
 * holder's value is script text for the page. Toolbar button methods look up a fixed handler name
 * and evaluate that script on the UI thread. The page's answer goes back through
 * CompletionHandler, and a missing fragment or handler is reported as false right away. The notify
 * methods send the registered value as an event callback and quietly return when the fragment or
 * handler is missing. A handler only reaches the page if it was added before its event fires.
 */
package com.cyvotec.gwoneui.webkit

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.cyvotec.gwoneui.helper.writeLog
import java.util.HashMap

class WebEventBridge(private val host: WebPluginBridge) {
    interface CompletionHandler {
        fun complete(isHandled: Boolean)
    }

    /**
     * One holder per name. A later addHandler with the same name replaces the earlier holder.
     */
    private val handlers: MutableMap<String, ParamHolder> = HashMap()
    private fun sendToolbarEvent(
        params: String,
        handlerName: String,
        completionHandler: CompletionHandler
    ) {
        writeLog(type = 31, value = "onToolbarButtonClick()")

        val fragment = host.webFragment
        // Without a fragment there is no WebView, so the event is reported as not handled.
        if (fragment == null) {
            completionHandler.complete(false)
            return
        }

        val holder = getHandler(handlerName)
        // A registered holder with an empty value is treated the same as a missing one.
        if (holder == null || TextUtils.isEmpty(holder.value)) {
            completionHandler.complete(false)
            return
        }

        // The WebView's context is cast to Activity to reach runOnUiThread, so the WebView must
        // have been created with an Activity context.
        val webView = fragment.webView
        val script = holder.value
        writeLog(type = 31, value = "sendEvent ==>")
        (webView.context as Activity).runOnUiThread(
            EvaluateJsRunnable(
                webView,
                script,
                params,
                completionHandler
            )
        )
    }

    /**
     * Null names are ignored.
     */
    fun addHandler(name: String?, handler: ParamHolder) {
        if (name == null)
            return
        handlers[name] = handler
    }

    fun getHandler(name: String?): ParamHolder? {
        if (name == null)
            return null
        return handlers[name]
    }

    fun handleBackButton(params: String, completionHandler: CompletionHandler) {
        sendToolbarEvent(
            params,
            "Toolbar.onBackButtonClick",
            completionHandler
        )
    }

    fun handleForwardButton(params: String, completionHandler: CompletionHandler) {
        sendToolbarEvent(
            params,
            "Toolbar.onForwardButtonClick",
            completionHandler
        )
    }

    fun handleHomeButton(params: String, completionHandler: CompletionHandler) {
        sendToolbarEvent(
            params,
            "Toolbar.onHomeButtonClick",
            completionHandler
        )
    }

    fun handleMultiButton(params: String, completionHandler: CompletionHandler) {
        sendToolbarEvent(
            params,
            "Toolbar.onMultiButtonClick",
            completionHandler
        )
    }

    fun handleRefreshButton(params: String, completionHandler: CompletionHandler) {
        sendToolbarEvent(
            params,
            "Toolbar.onRefreshButtonClick",
            completionHandler
        )
    }

    fun notifyDataRefresh() {
        val fragment = host.webFragment ?: return
        // Unlike the toolbar path, the value is not checked for emptiness here.
        val holder = getHandler("onDataRefresh") ?: return
        fragment.webView.sendEventCallback(holder.value)
    }

    fun notifyOpenGwMenu() {
        val fragment = this.host.webFragment ?: return
        val holder = getHandler("onOpenGwMenu") ?: return
        val value = holder.value
        fragment.webView.sendEventCallback(value)
    }


    fun notifyResume() {
        val fragment = this.host.webFragment ?: return
        val holder = getHandler("onResume") ?: return
        val value = holder.value
        fragment.webView.sendEventCallback(value)
    }

    /**
     * Null names are ignored, and removing a name that is not registered has no effect.
     */
    fun removeHandler(name: String?) {
        if (name == null)
            return
        handlers.remove(name)
    }
}
