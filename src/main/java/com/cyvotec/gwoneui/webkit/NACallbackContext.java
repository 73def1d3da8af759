/*
 * Carries one plugin call's callback id and sends its result back to the page. The result goes as
 * a call to NAHybridApp.invokeSuccessCallback or invokeErrorCallback on the stored web view.
 * String arguments are packed into a JSON array, and the id is written as a bare number or as a
 * quoted JSON string.
 */
package com.cyvotec.gwoneui.webkit;

import com.cyvotec.gwoneui.helper.LogKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 플러그인 실행 결과를 페이지의 JavaScript 콜백으로 전달
 */
public class NACallbackContext {
    String callbackId;
    NAWebView webView;
    NAWebKitView origin;

    public NACallbackContext( NAWebView webView, String callbackId, NAWebKitView origin ) {
        this.webView    = webView;
        this.callbackId = callbackId;
        this.origin     = origin;
    }

    public void error(String... error) {
        LogKt.writeLog(31, "error() webKitView : " + origin);

        // With a null callbackId nothing is sent to the page, and the call is only logged.
        if (callbackId != null) {
            String args;
            if (error.length == 0) {
                args = "[]";
            } else {
                // Each string becomes one array element, e.g. error("not found method") gives
                // ["not found method"], while no arguments give [].
                JSONArray array = new JSONArray();
                for (String param : error) {
                    array.put(param);
                }
                args = array.toString();
            }
            webView.sendJavascriptMessage("NAHybridApp.invokeErrorCallback(" + callbackIdLiteral() + ", " + args + ");");
        }
    }

    /**
     * Same as error, but calls the success callback.
     */
    public void success(String... success) {
        LogKt.writeLog(31, "success() " + origin);

        if (callbackId != null) {
            String args;
            if (success.length == 0) {
                args = "[]";
            } else {
                JSONArray array = new JSONArray();
                for (String param : success) {
                    array.put(param);
                }
                args = array.toString();
            }
            webView.sendJavascriptMessage("NAHybridApp.invokeSuccessCallback(" + callbackIdLiteral() + ", " + args + ");");
        }
    }

    private String callbackIdLiteral() {
        // An optionally signed integer such as 42 or -7 is written bare; anything else, e.g. abc,
        // is quoted and escaped as "abc" so the generated script stays valid.
        if (callbackId.matches("-?\\d+")) {
            return callbackId;
        }
        return JSONObject.quote(callbackId);
    }

    @Override
    public String toString() {
        return "NACallbackContext{" +
                "callbackId='" + callbackId + '\'' +
                ", webView=" + webView +
                '}';
    }
}
