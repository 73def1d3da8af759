/*
 * Forwards scanner calls from the web page as page events with no payload. excuteScanner only
 * dispatches, startScan first keeps the callback on the plugin, and unknown names get an error.
 */
package com.cyvotec.gwoneui.webkit.plugins;

import com.cyvotec.gwoneui.webkit.NACallbackContext;
import com.cyvotec.gwoneui.webkit.Plugin;
import com.cyvotec.gwoneui.webkit.WebPluginBridge;

import org.json.JSONArray;

public class ScannerHandler extends Plugin {

    public ScannerHandler(WebPluginBridge wpi) {
        super(wpi);
    }

    @Override
    public void execute(String baseFunction, String function, JSONArray args, final NACallbackContext callbackContext) {

        if("excuteScanner".equals(function)) {
            if(bridge.pageState != null) {
                bridge.pageState.dispatchEvent("excuteScanner", null);
            }
        }
        else if("startScan".equals(function)) {
            // Only startScan keeps the callback, and it replaces any earlier one.
            this.callback = callbackContext;
            if(bridge.pageState != null) {
                bridge.pageState.dispatchEvent("startScan", null);
            }
        }
        else {
            callbackContext.error("not found method");
        }
    }

}
