/*
 * Process-wide singleton holding the state the web classes share: activity, plugin manager, view,
 * and the pending file-chooser callback and camera URI. execute forwards to the plugin manager, so
 * pluginManager must be set before any call.
 */
package com.cyvotec.gwoneui.webkit;

import android.app.Activity;
import android.net.Uri;
import android.webkit.ValueCallback;

import org.json.JSONException;

public class WebPluginBridge {
    private static WebPluginBridge instance = null;

    public PluginManager pluginManager = null;
    public WebEventListener pageState = null;
    public Activity activity;
    public ValueCallback<Uri[]> fileCallback;
    public Uri fileUri;

    public WebEventBridge eventBridge;

    public NAWebKitView webFragment;

    public static WebPluginBridge getInstance() {
        if (instance == null) {
            instance = new WebPluginBridge();
        }
        return instance;
    }

    public void execute(String service, String action, String callbackId, NACallbackContext callbackContext) throws JSONException {
        pluginManager.execute(service, action, callbackId, callbackContext);
    }

    /**
     * JavaScript에게 명령어를 전달하는 역활을 한다.
     */
    public void callJavascript(String command, String... args) {
        // Commands are dropped while no view is attached.
        if (webFragment == null)
            return;
        webFragment.webView.sendEventCallback(command, args);
    }
}
