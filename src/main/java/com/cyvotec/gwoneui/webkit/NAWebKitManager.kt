/*
 * Builds the shared WebPluginBridge and registers the web plugins under the names the page uses.
 * It wires the bridge's activity, event bridge and plugin manager, then adds the plugins.
 * initialize must run before any other member, because every member goes through the lateinit
 * engine. The callback context lives on the plugin manager: callbackContext reads it and
 * removeCallbackContext sets it to null. setWebView chooses which NAWebKitView the bridge sends
 * to.
 */
package com.cyvotec.gwoneui.webkit

import android.app.Activity
import androidx.fragment.app.Fragment
import com.cyvotec.gwoneui.helper.logDebug
import com.cyvotec.gwoneui.webkit.plugins.AppCommandPlugin
import com.cyvotec.gwoneui.webkit.plugins.AppDownloadTask
import com.cyvotec.gwoneui.webkit.plugins.AuthHandler
import com.cyvotec.gwoneui.webkit.plugins.ContactsPlugin
import com.cyvotec.gwoneui.webkit.plugins.DeviceInfoPlugin
import com.cyvotec.gwoneui.webkit.plugins.FileUploadHandler
import com.cyvotec.gwoneui.webkit.plugins.InAppBrowserPlugin
import com.cyvotec.gwoneui.webkit.plugins.LocationPlugin
import com.cyvotec.gwoneui.webkit.plugins.PortalLinkPlugin
import com.cyvotec.gwoneui.webkit.plugins.ScannerHandler
import com.cyvotec.gwoneui.webkit.plugins.UserAuthPlugin

object NAWebKitManager {
    /**
     * Set only in initialize. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var engine: WebPluginBridge
        private set

    /**
     * Read again on each access, so it reflects whatever callback the plugin manager holds at that
     * moment.
     */
    val callbackContext: NACallbackContext
        get() = engine.pluginManager.callback

    fun initialize(act: Activity) {
        val bridge = WebPluginBridge.getInstance()
        // engine and bridge refer to the same object, so the assignments below are also seen
        // through engine.
        engine = bridge
        bridge.activity = act
        // The event bridge and the plugin manager each get the bridge that owns them.
        bridge.eventBridge = WebEventBridge(bridge)
        bridge.pluginManager = PluginManager(bridge)
        // Plugins are registered after the plugin manager is assigned, because registration goes
        // through engine.pluginManager.
        engine.pluginManager.registerPlugin("App", AppCommandPlugin(engine))
        engine.pluginManager.registerPlugin("Device", DeviceInfoPlugin(engine))
        engine.pluginManager.registerPlugin("Contacts", ContactsPlugin(engine))
        engine.pluginManager.registerPlugin("Fido", UserAuthPlugin(engine))
        engine.pluginManager.registerPlugin("Location", LocationPlugin(engine))
        engine.pluginManager.registerPlugin("GwLink", PortalLinkPlugin(engine))
        engine.pluginManager.registerPlugin("Share", FileUploadHandler(engine))
        engine.pluginManager.registerPlugin("QRCode", ScannerHandler(engine))
        engine.pluginManager.registerPlugin("M2ndAuth", AuthHandler(engine))
        engine.pluginManager.registerPlugin("StartApp", AppDownloadTask(engine))
        engine.pluginManager.registerPlugin("InAppBrowser", InAppBrowserPlugin(engine))
    }

    fun removeCallbackContext(callbackContext: NACallbackContext?) {
        val manager = engine.pluginManager
        // After this, the callback context is gone until something assigns the manager's callback
        // again.
        manager.callback = null
    }

    fun setDelegate(delegate: WebEventListener) {
        engine.pageState = delegate
    }

    /**
     * A view with a fragment becomes current only while that fragment is visible. If the fragment
     * is hidden, the previous webFragment stays.
     */
    fun setWebView(webKitView: NAWebKitView) {
        logDebug("NAWebKitManager.setWebView()")

        val frag: Fragment? = webKitView.browserView
        if (frag != null) {
            if (frag.isVisible) {
                logDebug("setWebView [ ".plus(webKitView.viewTag).plus(" ] "))
                engine.webFragment = webKitView
            }
        } else {
            logDebug("setWebView [ ".plus(webKitView.viewTag).plus(" ] "))
            engine.webFragment = webKitView
        }
    }
}
