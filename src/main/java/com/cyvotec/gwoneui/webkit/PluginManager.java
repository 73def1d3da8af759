/*
 * Dispatches calls by service name to registered plugins, turning the callbackId text into a JSON
 * array. Unknown services are reported as an error on the given callback context.
 */
package com.cyvotec.gwoneui.webkit;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginManager {

    private Map<String, Plugin> plugins = new HashMap<>();
    private NACallbackContext callback = null;

    public PluginManager(WebPluginBridge bridge) {
    }

    public void registerPlugin(String service, Plugin plugin) {
        // Registering a name that already exists replaces the earlier plugin.
        plugins.put(service, plugin);
    }

    public void execute(String service, String action, String callbackId, NACallbackContext callbackContext) throws JSONException {
        Plugin plugin = plugins.get(service);
        if (plugin != null) {
            // A null id becomes "[]"; malformed JSON throws JSONException to the caller.
            callbackId = callbackId == null ? "[]" : callbackId;
            plugin.execute(service, action, new JSONArray(callbackId), callbackContext);
        } else {
            callbackContext.error("[" + service +"] not found plugin!!");
        }
    }

    public Plugin getPlugin(String plugin) {
        return plugins.get(plugin);
    }

    public NACallbackContext getCallback() {
        return callback;
    }

    public void setCallback(NACallbackContext callback) {
        this.callback = callback;
    }
}
