/*
 * Base class for bridge plugins; its execute does nothing. A plugin may keep params and a callback
 * context; fireCallback sends the "params" string as success and then clears both.
 */
package com.cyvotec.gwoneui.webkit;

import com.cyvotec.gwoneui.helper.LogKt;

import java.util.Map;

import org.json.JSONArray;

public class Plugin {

    protected WebPluginBridge bridge;
    public Map<String, Object> params;
    public NACallbackContext callback;

    public Plugin(WebPluginBridge bridge) {
        this.bridge = bridge;
    }

    public void reset() {
        params = null;
        callback = null;
    }

    public void fireCallback() {
        LogKt.writeLog(31, "excuteTempCallback()");
        if ( callback != null ){
            // fireCallback needs params set whenever callback is; reset runs whether or not
            // anything was sent.
            String params = (String)this.params.get("params");

            LogKt.writeLog(31, "params : \n" + params);
            if ( params != null ){
                callback.success(params);
            }
        }
        reset();
    }

    public boolean hasCallback() {
        return callback != null;
    }

    public void execute(String service, String action, JSONArray callbackId, NACallbackContext callbackContext) {

    }
}
