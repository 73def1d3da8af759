/*
 * Handles app-level commands sent from the page: finishing the app, logging out, reporting a token
 * error, and relaying page requests such as reload, department change, full screen and toolbar
 * state. Most branches build a HashMap from the arguments and pass it to the bridge's pageState
 * listener when one is set. Only some branches answer the page through the callback.
 */
package com.cyvotec.gwoneui.webkit.plugins;

import android.app.Activity;
import com.cyvotec.gwoneui.datastore.ConstDefine;

import com.cyvotec.gwoneui.datastore.NAProperties;
import com.cyvotec.gwoneui.helper.LogKt;
import com.cyvotec.gwoneui.helper.SessionManager;
import com.cyvotec.gwoneui.main.NAMainViewManager;
import com.cyvotec.gwoneui.webkit.NACallbackContext;
import com.cyvotec.gwoneui.webkit.Plugin;
import com.cyvotec.gwoneui.webkit.WebPluginBridge;

import java.util.HashMap;

import kr.co.cyvotec.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppCommandPlugin extends Plugin {

    public AppCommandPlugin(WebPluginBridge bridge) {
        super(bridge);
    }

    @Override
    public void execute(String groupName, String action, JSONArray args, NACallbackContext callback) {

        // Marks the user as logged out before finishing the activity, and no reply is sent.
        if ("finish".equals(action)) {
            NAProperties.setLogin(false);
            bridge.activity.finish();
        } else if ("logout".equals(action)) {
            // No callback reply is sent for logout.
            NAMainViewManager.attachToParent();
        } else if ("mobileJWTError".equals(action)) {
            try {
                // Expects the error code in args[0] and the message in args[1]; if either is
                // missing, the exception is printed and no reply is sent.
                String errCode = args.getString(0);
                String errMsg = args.getString(1);

                final Activity activity = bridge.activity;

                // The session logout is posted to the UI thread of the bridge's activity.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SessionManager.logoutForSessionTimeout(activity, ConstDefine.LogoutResult.GW_MOBILE_JWT_ERROR, errMsg);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("gwHomeReload".equals(action)) {
            // Each pageState dispatch is skipped when no listener is set, but branches that reply
            // still do so.
            if (bridge.pageState != null) {
                bridge.pageState.dispatchEvent("gwHomeReload", null);
            }

        } else if ("reqChangeDepartment".equals(action)) {
            try {
                String dataStr = args.getString(0);
                // args[0] is a JSON string, not an object, e.g. {"deptId":"D10"} gives params
                // {deptId=D10}.
                JSONObject data = new JSONObject(dataStr);
                String deptIdStr = CommonUtil.getString(data, "deptId");

                HashMap params = new HashMap();
                params.put("deptId", deptIdStr);

                if (bridge.pageState != null) {
                    bridge.pageState.dispatchEvent("reqChangeDepartment", params);
                }
            } catch (Exception e) {
                LogKt.writeLog(31, e.toString());
            }
        } else if ("setFullScreen".equals(action)) {
            try {
                boolean isFullScreen = args.getBoolean(0);
                HashMap params = new HashMap();
                params.put("isFullScreen", isFullScreen);

                // Also stored in the plugin's params field, replacing any earlier value.
                this.params = params;

                if (bridge.pageState != null) {
                    bridge.pageState.dispatchEvent("setFullScreen", params);
                }
                // Success is sent after the dispatch; a missing or non-boolean args[0] skips both
                // and is only logged.
                callback.success();
            } catch (Exception e) {
                LogKt.writeLog(31, e.toString());
            }
        } else if ("passwordNextChange".equals(action)) {
            if (bridge.pageState != null) {
                bridge.pageState.dispatchEvent("passwordNextChange", null);
            }
            callback.success();
        } else if ("setEnableToolbarButtons".equals(action)) {
            try {
                // Unlike the other branches, args[0] must already be a JSON object, and each of
                // the seven flags is read from it by key.
                JSONObject data = args.getJSONObject(0);
                boolean home = CommonUtil.getBoolean(data, "home");
                boolean prev = CommonUtil.getBoolean(data, "prev");
                boolean next = CommonUtil.getBoolean(data, "next");
                boolean refresh = CommonUtil.getBoolean(data, "refresh");
                boolean search = CommonUtil.getBoolean(data, "search");
                boolean multi = CommonUtil.getBoolean(data, "multi");
                boolean menu = CommonUtil.getBoolean(data, "menu");

                HashMap params = new HashMap();
                params.put("home", home);
                params.put("prev", prev);
                params.put("next", next);
                params.put("refresh", refresh);
                params.put("search", search);
                params.put("multi", multi);
                params.put("menu", menu);

                if (bridge.pageState != null) {
                    bridge.pageState.dispatchEvent("setEnableToolbarButtons", params);
                }

                callback.success();
            } catch (Exception e) {
                LogKt.writeLog(31, e.toString());
                // Any failure while reading the flags replies with an empty error array.
                callback.error();
            }
        } else {
            // Unknown actions get the error "not found method".
            callback.error("not found method");
        }
    }
}
