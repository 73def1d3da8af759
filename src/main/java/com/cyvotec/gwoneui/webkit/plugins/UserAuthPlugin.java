/*
 * Passes the page's user authentication result, a code and a message from the first two arguments,
 * to the pageState listener as a map. No success reply is sent, and unknown actions get an error.
 */
package com.cyvotec.gwoneui.webkit.plugins;

import com.cyvotec.gwoneui.helper.LogKt;
import com.cyvotec.gwoneui.webkit.NACallbackContext;
import com.cyvotec.gwoneui.webkit.Plugin;
import com.cyvotec.gwoneui.webkit.WebPluginBridge;

import java.util.HashMap;

import org.json.JSONArray;

public class UserAuthPlugin extends Plugin {

    public UserAuthPlugin(WebPluginBridge bridge) {
        super(bridge);
    }

    @Override
    public void execute(String groupName, String action, JSONArray args, NACallbackContext callback) {

        if ("userAuthResult".equals(action)) {
            LogKt.writeLog(31, "userAuthResult()");

            try {
                // A missing argument throws and is only printed, so pageState receives nothing and
                // the page gets no reply.
                String code = args.getString(0);
                String message = args.getString(1);
                LogKt.writeLog(31, ">>> code = " + code + ", message = " + message);

                HashMap params = new HashMap();
                params.put("code", code);
                params.put("message", message);

                if (bridge.pageState != null) {
                    // The dispatch is skipped when no pageState listener is set.
                    bridge.pageState.dispatchEvent("userAuthResult", params);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            callback.error("not found method");
        }
    }
}
