/*
 * Checks whether location is ready for the page and opens system settings on request.
 * requestAuthorization combines the GPS status from ShareUtils with a permission request and
 * answers with a JSON result code. When permission is not yet held, it hands the callback to the
 * plugin manager instead of answering. runLocationSettingPage opens the location or app settings
 * screen and replies at once.
 */
package com.cyvotec.gwoneui.webkit.plugins;

import android.app.Activity;
import android.content.Intent;

import com.cyvotec.gwoneui.R;
import com.cyvotec.gwoneui.helper.PermissionsKt;
import com.cyvotec.gwoneui.helper.ShareUtils;
import com.cyvotec.gwoneui.webkit.NACallbackContext;
import com.cyvotec.gwoneui.webkit.Plugin;
import com.cyvotec.gwoneui.webkit.WebPluginBridge;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationPlugin extends Plugin {

    public LocationPlugin(WebPluginBridge bridge) {
        super(bridge);
    }

    @Override
    public void execute(String groupName, String action, JSONArray args, NACallbackContext callback) {

        if ("requestAuthorization".equals(action)) {
            // Results carry a code and a message: "0" for success, "1" when permission is held but
            // the status is not 1, and "3" when the status is -1.
            final JSONObject data = new JSONObject();
            // With a null callback, nothing is checked or requested.
            if (null != callback) {
                final Activity activity = bridge.activity;
                try {
                    int gpsStatus = ShareUtils.isGpsEnabled(activity);

                    if (gpsStatus == -1) { //GPS ON Check
                        data.put("result", "3");
                        data.put("resultMsg", activity.getString(R.string.gw_location_error_gps));

                        callback.error(data.toString());
                    } else {
                        boolean hasPermission = PermissionsKt.requestLocationPermission(activity);

                        if (hasPermission) {
                            // 위치정보 사용을 위한 설정 활성화 여부 체크 설정 : 1, 미설정 : 0
                            if (gpsStatus == 1) {
                                data.put("result", "0");
                                data.put("resultMsg", "success");

                                callback.success(data.toString());
                            } else {
                                data.put("result", "1");
                                data.put("resultMsg", activity.getString(R.string.gw_location_error_location));

                                callback.error(data.toString());
                            }
                        } else {
                            // Permission is not held yet, so no reply is sent now and the callback
                            // is stored on the plugin manager.
                            bridge.pluginManager.setCallback(callback);
                        }
                    }
                } catch (Exception e) {
                    // Any exception replies with an empty error string.
                    callback.error("");
                }
            }
        } else if ("runLocationSettingPage".equals(action)) {
            // The callback is stored during this branch and cleared at its end, so it stays set
            // only while the branch runs.
            bridge.pluginManager.setCallback(callback);

            final Activity activity = bridge.activity;
            boolean result = false;
            try {
                String type = args.getString(0);

                // "1" opens the system location source settings in a new, cleared task, and "2"
                // opens this app's settings; any other value, or a missing argument, leaves result
                // false and replies with an error.
                if (type.equals("1")) {
                    // 위치정보 설정페이지 호출
                    Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);

                    result = true;
                } else if (type.equals("2")) {
                    // 권한 설정페이지 호출
                    ShareUtils.openAppSettings(activity);

                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (null != callback) {
                if (result) {
                    callback.success("");
                } else {
                    callback.error("");
                }
            }

            bridge.pluginManager.setCallback(null);
        } else {
            callback.error("not found method");
        }

    }
}
