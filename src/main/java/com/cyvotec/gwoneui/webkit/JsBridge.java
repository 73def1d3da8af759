/*
 * Receives calls from page JavaScript and turns them into native actions. Generic plugin calls
 * arrive through excute, move to the activity's UI thread, and go to the WebPluginBridge. They
 * carry an NACallbackContext bound to the calling NAWebKitView's web view, so the result returns
 * to that page. Event-listener registration is deferred through a Handler and updates the bridge's
 * event handlers. The other annotated methods pass a fixed command name and one string payload to
 * NAWebKitView.handleJsCall, joining two values with a semicolon where both are kept.
 */
package com.cyvotec.gwoneui.webkit;

import android.app.Activity;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.cyvotec.gwoneui.helper.LogKt;

/**
 * HTML -> Application 간의 interface
 */

public class JsBridge {

    /**
     * Plugin host that runs named plugins and holds the activity and the event bridge used below.
     */
    protected WebPluginBridge pluginHost;
    /**
     * Serves as the reply target for plugin callbacks and as the receiver of the named commands.
     */
    private NAWebKitView callbackSender;

    public JsBridge(WebPluginBridge pluginHost, NAWebKitView callbackSender) {
        this.pluginHost = pluginHost;

        this.callbackSender = callbackSender;
    }

    /**
     * html 호출에 대한 java 동작 정의
     */
    public void runPlugin(String callbackId, String pluginName, String actionName, String args) {
        try {
            // The reply goes back to the page that called, even when another web view is current.
            NACallbackContext callbackContext = new NACallbackContext(callbackSender.webView, callbackId, callbackSender);
            pluginHost.execute(pluginName, actionName, args, callbackContext);
        } catch (Exception e) {
            // Failures are only logged, so the page gets no success or error reply for this
            // callbackId.
            LogKt.writeLog(31, e.toString());
        }
    }

    @JavascriptInterface
    public void adressbookAttachUsers(String data, String invQuery) {
        // Joins the two values as data;invQuery, e.g. u1,u2 and q=1 become u1,u2;q=1.
        callbackSender.handleJsCall("adressbookAttachUsers", data + ";" + invQuery);
    }

    @JavascriptInterface
    public void adressbookClose() {
        callbackSender.handleJsCall("adressbookClose", "");
    }

    public void handleEventListener(String op, String type) {

        // addEventListener stores a ParamHolder keyed by the event type, and onDeviceReady is also
        // fired at once right after it is registered.
        if (op.equals("addEventListener")) {
            ParamHolder key = new ParamHolder();
            key.setValue(type);
            pluginHost.eventBridge.addHandler(type, key);
            if (type.equals("onDeviceReady")) {
                pluginHost.callJavascript(type, "");
            }
        } else if (op.equals("removeEventListener")) {
            // Removal is keyed by type alone, and any other op is ignored.
            pluginHost.eventBridge.removeHandler(type);
        }
    }

    @JavascriptInterface
    public void excute(final String pluginName, final String actionName, final String args, String callbackId){

        LogKt.writeLog(31, "excute pluginClassName = " + pluginName + ", methodName = " + actionName + ", params = " + args);

        // The call is skipped when the activity is gone or finishing, and the page then gets no
        // reply.
        Activity activity = pluginHost.activity;
        if (activity != null && !activity.isFinishing()) {
            // The plugin runs later on the UI thread, so this method returns before the plugin has
            // run.
            activity.runOnUiThread(
                    () -> runPlugin(callbackId, pluginName, actionName, args)
            );
        }
    }

    @JavascriptInterface
    public void excuteEventListener(final String op, final String type) {

        LogKt.writeLog(31, "excuteEventListener action = " + op + ", eventName = " + type);

        // A Handler made this way binds to the calling thread's Looper, so handleEventListener
        // runs later on that thread rather than inside this call.
        Handler handler = new Handler();

        handler.post(() -> handleEventListener(op, type));
    }
    /**
     *  메인 MOBILE Home으로 이동될 때 호출된다<br>
     *      인자값 없음
     */
    @JavascriptInterface
    public void gotoMainHome() {
        callbackSender.handleJsCall("gotoMainHome", "");
    }

    @JavascriptInterface
    public void onClickAppShortcutIcon(String shortcutId, String invQuery) {
        // Only shortcutId is forwarded, and invQuery is not passed on.
        callbackSender.handleJsCall("onClickAppShortcutIcon", shortcutId);
    }

    @JavascriptInterface
    public void onClickMobileAppButton() {
        callbackSender.handleJsCall("onClickMobileAppButton", "");
    }

    @JavascriptInterface
    public void onClickMobileWebButton() {
        callbackSender.handleJsCall("onClickMobileWebButton", "");
    }

    @JavascriptInterface
    public void onClickWebShortcutIcon(final String data, final String iconImage, final String webURL) {
        // Only webURL is forwarded, and data and iconImage are not passed on.
        callbackSender.handleJsCall("onClickWebShortcutIcon", webURL);
    }

    /**
     * 페이지 닫기
     */
    @JavascriptInterface
    public void onWindowClose() {
        callbackSender.handleJsCall("onWindowClose", "");
    }

    @JavascriptInterface
    public void openAdressbookPage(String aType) {
        callbackSender.handleJsCall("openAdressbookPage", aType);
    }

    @JavascriptInterface
    public void requestConvertHomeURL(String sso, String addLoginInfo) {
        // Only the sso value is forwarded.
        callbackSender.handleJsCall("requestConvertHomeURL", sso);
    }

    @JavascriptInterface
    public void runMobileBrowser(String url) {
        callbackSender.handleJsCall("runMobileBrowser", url);
    }

    @JavascriptInterface
    public void runUrlScheme(String url, String ssoToken) {
        // The url and the token are joined with a semicolon into one payload.
        callbackSender.handleJsCall("runUrlScheme", url + ";" + ssoToken);
    }

    /**
     *  Hybrid에서 파일 업로드시
     */
    @JavascriptInterface
    public void upLoadFile(String fileData) {
        // Delegates with an empty loading image, so the payload is the file data followed by a
        // trailing semicolon.
        upLoadFile(fileData, "");
    }

    @JavascriptInterface
    public void webLogout() {
        callbackSender.handleJsCall("webLogout", "");
    }

    @JavascriptInterface
    public void webSessionTimeout() {
        callbackSender.handleJsCall("webSessionTimeout", "");
    }

    @JavascriptInterface
    public void upLoadFile(String uploadURL, String loadingImage) {
        callbackSender.handleJsCall("upLoadFile", uploadURL + ";" + loadingImage);
    }
}
