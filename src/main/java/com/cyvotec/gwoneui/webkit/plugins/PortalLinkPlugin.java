/*
 * Relays two page requests to the native side through pageState: opening a named settings page and
 * handling a portal link tap. The link request is parsed from a JSON string into url, portlet id
 * and optional target, type, data and header values. The result is stored with its callback on the
 * plugin before dispatch, and no reply is sent here on success.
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

public class PortalLinkPlugin extends Plugin {

    public PortalLinkPlugin(WebPluginBridge bridge) {
        super(bridge);
    }

    @Override
    public void execute(String groupName, String action, JSONArray args, NACallbackContext callback) {

        // No reply is sent for this action, on success or on failure.
        if ("excuteSettingPage".equals(action)) {
            try {

                String dataStr = args.getString(0);
                JSONObject data = new JSONObject(dataStr);
                String targetName = CommonUtil.getString(data, "targetName");

                HashMap params = new HashMap();
                params.put("targetName", targetName);

                if (bridge.pageState != null) {
                    bridge.pageState.dispatchEvent("excuteSettingPage", params);
                }
            } catch (Exception e) {
                LogKt.writeLog(31, e.toString());
            }
        } else if ("excutePortalLinkClick".equals(action)) {
            try {
                JSONObject data = new JSONObject(args.getString(0));

                String portletId = CommonUtil.getString(data, "portletId");
                String url = CommonUtil.getString(data, "url");

                JSONObject options = null;
                // option may be absent or null, and then only portletId, url and params go into
                // the map.
                if (!data.isNull("option")) {
                    options = CommonUtil.getJSONObject(data, "option");
                }

                HashMap params = new HashMap();
                params.put("portletId", portletId);
                params.put("url", url);
                params.put("params", data.toString());

                if (options != null) {
                    String targetOption = CommonUtil.getString(options, "target");
                    String typeOption = CommonUtil.getString(options, "type");
                    String dataOption = CommonUtil.getString(options, "data");

                    JSONArray headerOption = CommonUtil.getJSONArray(options, "headers");
                    HashMap headerMap = new HashMap();

                    // Header objects are flattened into one map, and later duplicates overwrite
                    // earlier ones.
                    for (int i = 0; i < headerOption.length(); i++) {
                        JSONObject header = headerOption.getJSONObject(i);
                        Iterator<String> keys = header.keys();

                        while( keys.hasNext() ){
                            String key = keys.next();
                            String value = header.getString(key);

                            headerMap.put(key, value);
                        }
                    }

                    params.put("target", targetOption);
                    params.put("type", typeOption);
                    params.put("data", dataOption);
                    params.put("headers", headerMap);
                }

                // The callback is stored before dispatch, and the error path below uses this to
                // decide whether to reply.
                this.params = params;
                this.callback = callback;

                if (bridge.pageState != null) {
                    bridge.pageState.dispatchEvent("excutePortalLinkClick", params);
                }
            } catch (Exception e) {
                LogKt.writeLog(31, e.toString());
                // Replies only when the failure happened before the callback was stored, e.g. bad
                // JSON in args[0]; a failure during dispatch sends nothing.
                if (this.callback != callback) {
                    callback.error(e.toString());
                }
            }
        } else {
            callback.error("not found method");
        }
    }
}
