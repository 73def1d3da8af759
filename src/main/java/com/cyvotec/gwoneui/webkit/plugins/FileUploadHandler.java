/*
 * Turns file-sharing calls from the web page into page events. reqFileUpload parses a JSON option
 * string into a module name, a folder id and a list of ShareFileItem, stores that map and the
 * callback on the plugin, then dispatches it. getSharedInfo stores an empty map and the callback
 * the same way. shareScreenError forwards an error code and message. Neither storing branch
 * answers the callback here, and each call replaces the previously stored map and callback.
 */
package com.cyvotec.gwoneui.webkit.plugins;

import com.cyvotec.gwoneui.helper.LogKt;
import com.cyvotec.gwoneui.webkit.NACallbackContext;
import com.cyvotec.gwoneui.webkit.Plugin;
import com.cyvotec.gwoneui.webkit.WebPluginBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.co.cyvotec.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileUploadHandler extends Plugin {

    /**
     * Holds one selected file's name, extension and size exactly as strings from the JSON, with
     * size not parsed as a number.
     */
    public static class ShareFileItem {
        public String name = "";
        public String ext = "";
        public String size = "";

        public ShareFileItem(String name, String ext, String size) {
            this.name = name;
            this.ext = ext;
            this.size = size;
        }

        @Override
        public String toString() {
            return "ShareFileItem{" +
                    "name='" + name + '\'' +
                    ", ext='" + ext + '\'' +
                    ", size='" + size + '\'' +
                    '}';
        }
    }

    public FileUploadHandler(WebPluginBridge wpi) {
        super(wpi);
    }

    @Override
    public void execute(String baseFunction, String function, JSONArray args, final NACallbackContext callbackContext) {

        if("reqFileUpload".equals(function)) {
            try {
                // The first argument is a JSON text, not an object, so a missing argument or bad
                // JSON fails the whole request with the exception text as the error.
                String option = args.getString(0);
                JSONObject jobj = new JSONObject(option);
                String moduleName = CommonUtil.getJsonString(jobj, "moduleName");
                String folderId = CommonUtil.getJsonString(jobj, "folderId");
                JSONArray shareFileArr = CommonUtil.getJsonArray(jobj, "selectFiles");

                int len = shareFileArr.length();
                ArrayList<ShareFileItem> fileList = new ArrayList<>();

                // For selectFiles [{"name":"a","ext":"pdf","size":"120"}], the list holds one item
                // with name a, ext pdf and size 120.
                for(int i = 0; i < len; i++) {
                    // One element that is not a JSON object makes getJSONObject throw and aborts
                    // the whole request.
                    JSONObject fileObj = shareFileArr.getJSONObject(i);
                    ShareFileItem item = new ShareFileItem(CommonUtil.getJsonString(fileObj, "name"),
                            CommonUtil.getJsonString(fileObj, "ext"),
                            CommonUtil.getJsonString(fileObj, "size") );
                    fileList.add(item);
                }

                HashMap<String, Object> params = new HashMap<>();
                params.put("moduleName", moduleName);
                params.put("folderId", folderId);
                params.put("selectFiles", fileList);

                // Stored before dispatching, so they are already in place while the event is
                // handled.
                this.params = params;
                this.callback = callbackContext;
                // With no page state, params and callback are still stored but no event is sent.
                if(bridge.pageState != null) {
                    bridge.pageState.dispatchEvent("reqFileUpload", params);
                }
            }
            catch(Exception e) {
                LogKt.writeLog(31, e.toString());
                callbackContext.error(e.toString());
            }
        }
        else if("shareScreenError".equals(function)) {
            try {
                // Both arguments are required, and a failure is only logged, with no event and no
                // callback answer.
                String type = args.getString(0);
                String msg = args.getString(1);

                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("errorCode", type);
                resultMap.put("errorMsg", msg);

                if(bridge.pageState != null) {
                    bridge.pageState.dispatchEvent("shareScreenError", resultMap);
                }
            }
            catch(Exception e) {
                LogKt.writeLog(31, e.toString());
            }
        }
        else if("getSharedInfo".equals(function)) {
            // The empty map is both stored and sent as the event payload.
            HashMap<String, Object> params = new HashMap<>();
            this.params = params;
            this.callback = callbackContext;
            if(bridge.pageState != null) {
                bridge.pageState.dispatchEvent("getSharedInfo",  params);
            }
        }
        else {
            callbackContext.error("not found method");
        }
    }

}
