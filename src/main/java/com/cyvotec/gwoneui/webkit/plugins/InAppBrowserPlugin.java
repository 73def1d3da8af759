/*
 * Handles opening and closing an in-app browser page from web content. open parses a JSON string
 * of url, target, type, data and headers into a HashMap. It stores the map and the callback on
 * both the plugin and the bridge's web fragment, then dispatches the map to pageState; no reply is
 * sent here on success. close passes its argument to the web fragment and replies success.
 */
package com.cyvotec.gwoneui.webkit.plugins;

import com.cyvotec.gwoneui.helper.LogKt;
import com.cyvotec.gwoneui.webkit.NACallbackContext;
import com.cyvotec.gwoneui.webkit.Plugin;
import com.cyvotec.gwoneui.webkit.WebPluginBridge;

import java.util.HashMap;
import java.util.Iterator;

import kr.co.cyvotec.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppBrowserPlugin extends Plugin {

    public InAppBrowserPlugin(WebPluginBridge bridge) {
        super(bridge);
    }

    @Override
    public void execute(String groupName, String action, JSONArray args, NACallbackContext callback) {

        if ("open".equals(action)) {
            LogKt.writeLog(31, "NAPluginInAppBrowser open()");

            try {
                // args[0] must be a JSON string, which is parsed here.
                JSONObject data = new JSONObject(args.getString(0));
                String url = CommonUtil.getString(data, "url");
                String target = CommonUtil.getString(data, "target");
                String type = CommonUtil.getString(data, "type");
                String dataValue = CommonUtil.getString(data, "data");

                JSONArray headers = CommonUtil.getJSONArray(data, "headers");
                HashMap headerMap = new HashMap();

                // Each header entry is an object whose pairs are merged into one map, and a
                // repeated name keeps the last value seen, e.g. [{"A":"1"},{"A":"2"}] gives A=2.
                for (int i = 0; i < headers.length(); i++) {
                    JSONObject header = headers.getJSONObject(i);
                    Iterator<String> keys = header.keys();

                    while( keys.hasNext() ){
                        String key = keys.next();
                        String value = header.getString(key);

                        headerMap.put(key, value);
                    }
                }

                HashMap params = new HashMap();
                params.put("url", url);
                params.put("target", target);
                params.put("type", type);
                params.put("data", dataValue);
                params.put("headers", headerMap);
                // The full original JSON is kept under "params" next to the split fields.
                params.put("params", data.toString());

                this.params = params;
                this.callback = callback;

                // The fragment and the plugin hold the same params and callback.
                bridge.webFragment.setTempParams(params);
                bridge.webFragment.setTempCallback(callback);

                if (bridge.pageState != null) {
                    bridge.pageState.dispatchEvent("open", params);
                }
            } catch (Exception e) {
                LogKt.writeLog(31, e.toString());
                // A failure replies with the exception text as the error.
                callback.error(e.toString());
            }
        } else if ("close".equals(action)) {
            LogKt.writeLog(31, "NAPluginInAppBrowser close()");

            try {
                JSONObject data = args.getJSONObject(0);
                // args[0] must be a JSON object; if it is missing or not an object, an empty
                // string is forwarded instead, and success is sent either way.
                bridge.webFragment.forwardUrl(data.toString());
            } catch (Exception e) {
                LogKt.writeLog(31, e.toString());
                bridge.webFragment.forwardUrl("");
            }
            callback.success();
        } else {
            callback.error("not found method");
        }

    }
}
