/*
 * Answers getDeviceInfo with a JSON string holding the model, platform, OS version and a device
 * id. The id comes from deviceUuid. That method joins the serial number, telephony device id and
 * Android ID, hashes them with SHA-256 and returns the digest as upper-case hex.
 */
package com.cyvotec.gwoneui.webkit.plugins;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyvotec.gwoneui.helper.LogKt;
import com.cyvotec.gwoneui.webkit.NACallbackContext;
import com.cyvotec.gwoneui.webkit.Plugin;
import com.cyvotec.gwoneui.webkit.WebPluginBridge;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceInfoPlugin extends Plugin {

    public DeviceInfoPlugin(WebPluginBridge bridge) {
        super(bridge);
    }

    /**
     * Each source that is unavailable or denied becomes empty, so the hash still covers the rest,
     * and the same inputs always give the same 64-character id.
     */
    @SuppressLint("MissingPermission")
    public static String deviceUuid(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        String serialID;
        try {
            // From Android P, getSerial() is used, and it throws SecurityException without
            // permission; older versions read the Build.SERIAL field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                serialID = Build.getSerial();
            } else {
                serialID = Build.SERIAL;
            }
        } catch (SecurityException securityException) {
            serialID = null;
        }
        String deviceId;
        try {
            // Without the phone permission, getDeviceId throws SecurityException, which is treated
            // as a missing value.
            deviceId = telephonyManager.getDeviceId();
        } catch (SecurityException securityException) {
            deviceId = null;
        }

        Log.d("ID", "Android ID: " + androidID);
        Log.d("ID", "Device ID (IMEI) : " + deviceId);
        Log.d("ID", "serialID : " + serialID);

        if(androidID == null) {
            androidID = "";
        }

        if(serialID == null) {
            serialID = "";
        }

        if(deviceId == null) {
            deviceId = "";
        }

        // The order is serial, then device id, then Android ID, with no separator, so changing the
        // order changes every id.
        String stringTemp = String.format("%s%s%s", serialID, deviceId, androidID);
        String deviceUniqueID = "";

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(stringTemp.getBytes());
            byte messageDigestByte[] = messageDigest.digest();
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < messageDigestByte.length;i++)
            {
                // Adding 0x100 forces three hex digits and substring(1) keeps the last two, e.g.
                // byte 0x0A gives 266, then "10a", then "0a"; the 32 digest bytes yield 64
                // characters.
                stringBuffer.append(Integer.toString((messageDigestByte[i] & 0xff) + 0x100, 16).substring(1));
            }
            deviceUniqueID = stringBuffer.toString();
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            noSuchAlgorithmException.printStackTrace();
        }

        Log.d("ID", "<< stringTemp ==> : " + stringTemp);
        Log.d("ID", "<< hexDigest ==> : " + deviceUniqueID);

        return deviceUniqueID.toUpperCase();
    }

    @Override
    public void execute(String groupName, String action, JSONArray args, NACallbackContext callback) {

        if ("getDeviceInfo".equals(action)) {
            try {
                String model = Build.MODEL;
                String android = Build.VERSION.RELEASE;

                Log.d("DeviceUtil", android);
                String deviceUniqueID = deviceUuid(bridge.activity);

                JSONObject info = new JSONObject();
                info.put("modelName", model);
                info.put("platform", "Android");

                info.put("platformVer", android);
                info.put("uuid", deviceUniqueID);

                // The whole object goes as one string argument, so the page receives it as a
                // JSON-encoded string inside the array.
                callback.success(info.toString());
            } catch (Exception e) {
                LogKt.writeLog(31, e.toString());
                // Any failure replies with an empty error array.
                callback.error();
            }
        } else {
            callback.error("not found method");
        }
    }
}
