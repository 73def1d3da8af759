/*
 * Handles authentication calls from the web page, chosen by function name. authResult reads a
 * result code, a message and an optional JSON parameter string from positional arguments, pulls an
 * access token out of that string, and sends all of it as an "authResult" event on the bridge's
 * page state. close sends the same event with only a code. registerOTP opens a URL through a VIEW
 * intent, or opens the store page for a configured package when nothing can handle it. Only
 * unknown names answer through callbackContext.
 */
package com.cyvotec.gwoneui.webkit.plugins;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cyvotec.gwoneui.helper.AppLauncher;
import com.cyvotec.gwoneui.helper.LogKt;
import com.cyvotec.gwoneui.datastore.ConstDefine;
import com.cyvotec.gwoneui.webkit.NACallbackContext;
import com.cyvotec.gwoneui.webkit.Plugin;
import com.cyvotec.gwoneui.webkit.WebPluginBridge;

import java.util.HashMap;
import java.util.Map;

import kr.co.cyvotec.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthHandler extends Plugin {

    public AuthHandler(WebPluginBridge wpi) {
        super(wpi);
    }

    @Override
    public void execute(String baseFunction, String function, JSONArray args, final NACallbackContext callbackContext) {

        if("authResult".equals(function)) {

            String resultCode = "";
            String resultMsg = "";
            try {
                // isNull is true for an index past the end as well as for null, so empty args give
                // code "1", message "" and param "".
                resultCode = (!args.isNull(0)) ? args.getString(0) : "1";;
                resultMsg = (!args.isNull(1)) ? args.getString(1) : "";
                String param = (!args.isNull(2)) ? args.getString(2) : "";

                String accessToken = "";
                // The token is read only from a non-empty param, and malformed JSON throws into
                // the catch below.
                if(!TextUtils.isEmpty(param)) {
                    JSONObject paramObj = new JSONObject(param);

                    accessToken = CommonUtil.getJsonString(paramObj,"accessToken");
                }

                LogKt.writeLog(31, ">>> resultCode = " + resultCode + ", resultMsg = " + resultMsg);
                // the token itself is not written to the log
                LogKt.writeLog(31, ">>> accessToken = " + (TextUtils.isEmpty(accessToken) ? "" : "****"));

                // The raw param string is sent alongside the extracted token.
                Map<String, Object> data = new HashMap<>();
                data.put("resultCode", resultCode);
                data.put("resultMsg", resultMsg);
                data.put("accessToken", accessToken);
                data.put("param", param);

                // Without a page state the event is dropped and nothing else reports the result.
                if(bridge.pageState != null) {
                    bridge.pageState.dispatchEvent("authResult",  data);
                }
            }
            catch(Exception e) {
                LogKt.writeLog(31, e.toString());
                // A failure always reports code "1", with whatever message was read before the
                // exception (still "" if reading args failed first), and no token or param keys.
                Map<String, Object> data = new HashMap<>();
                data.put("resultCode", "1");
                data.put("resultMsg", resultMsg);

                if(bridge.pageState != null) {
                    bridge.pageState.dispatchEvent("authResult",  data);
                }
            }
        }
        else if("close".equals(function)) {

            // Reuses the authResult event with code "-1" and no message, token or param.
            Map<String, Object> data = new HashMap<>();
            data.put("resultCode", "-1");

            if(bridge.pageState != null) {
                bridge.pageState.dispatchEvent("authResult",  data);
            }
        }
        else if("registerOTP".equals(function)) {
            try {
                // A missing URL throws and is only logged.
                String url = args.getString(0);

                Intent otpIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                otpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // resolveActivity returns null when no installed app handles the URL, which sends
                // the user to the store instead.
                if(otpIntent.resolveActivity(bridge.activity.getPackageManager()) != null) {
                    bridge.activity.startActivity(otpIntent);
                } else {
                    AppLauncher.openMarketApp(bridge.activity, ConstDefine.Package.INSTANCE.getGWOTP());
                }
            }
            catch(Exception e) {
                LogKt.writeLog(31, e.toString());
            }
        }
        else {
            callbackContext.error("not found method");
        }
    }

}
