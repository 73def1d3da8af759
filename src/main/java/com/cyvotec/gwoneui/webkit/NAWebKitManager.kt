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
     * Any member that reads the engine throws until initialize has run.
     */
    private lateinit var engine: NAWebViewEngine

    val callbackContext: NACallbackContext
        get() = engine.webViewPluginManager.callbackContext

    fun getEngine(): NAWebViewEngine {
        return engine
    }

    /**
     * The engine is a shared instance, so a later call rebinds it to the new activity and replaces
     * its adapter and plugin manager.
     */
    fun initialize(act: Activity) {
        val bridge = NAWebViewEngine.getInstance()
        engine = bridge
        bridge.activity = act
        bridge.webViewAdapter = WebEventBridge(bridge)
        bridge.webViewPluginManager = PluginManager(bridge)
        // Plugins are registered after the plugin manager is assigned, because registration goes
        // through engine.webViewPluginManager.
        engine.webViewPluginManager.registerPlugin("App", AppCommandPlugin(engine))
        engine.webViewPluginManager.registerPlugin("Device", DeviceInfoPlugin(engine))
        engine.webViewPluginManager.registerPlugin("Contacts", ContactsPlugin(engine))
        engine.webViewPluginManager.registerPlugin("Fido", UserAuthPlugin(engine))
        engine.webViewPluginManager.registerPlugin("Location", LocationPlugin(engine))
        engine.webViewPluginManager.registerPlugin("GwLink", PortalLinkPlugin(engine))
        engine.webViewPluginManager.registerPlugin("Share", FileUploadHandler(engine))
        engine.webViewPluginManager.registerPlugin("QRCode", ScannerHandler(engine))
        engine.webViewPluginManager.registerPlugin("M2ndAuth", AuthHandler(engine))
        engine.webViewPluginManager.registerPlugin("StartApp", AppDownloadTask(engine))
        engine.webViewPluginManager.registerPlugin("InAppBrowser", InAppBrowserPlugin(engine))
    }

    fun removeCallbackContext(callbackContext: NACallbackContext?) {
        val manager = engine.webViewPluginManager
        // Clears the plugin manager's current context whatever argument is passed.
        manager.callbackContext = null
    }

    fun setDelegate(delegate: WebEventListener) {
        engine.pageState = delegate
    }

    /**
     * A view with a fragment becomes the engine's web view only while that fragment is visible. A
     * view without a fragment is always taken.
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
