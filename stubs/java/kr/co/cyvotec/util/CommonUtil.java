/*
 * Stand-in for the maker's utility library (kr.co.cyvotec.util), which can't be had.
 * Written from its callers: lenient JSON getters that never throw (absent or JSON-null keys give
 * "", 0, false or an empty object/array), file and cache deletion, timestamps for file names and
 * the MIME type of a (URL-encoded) file Uri.
 */
package kr.co.cyvotec.util;

import android.util.Log;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtil {

    private static final String TAG = "CommonUtil";

    /** The value of key as a string; "" when it is absent or JSON null. */
    public static String getString(JSONObject json, String key) {
        if (json == null || key == null || json.isNull(key)) {
            return "";
        }
        return json.optString(key, "");
    }

    /** The object under key; an empty object when it is absent or not an object. */
    public static JSONObject getJSONObject(JSONObject json, String key) {
        JSONObject value = json == null || key == null ? null : json.optJSONObject(key);
        return value != null ? value : new JSONObject();
    }

    /** The array under key; an empty array when it is absent or not an array. */
    public static JSONArray getJSONArray(JSONObject json, String key) {
        JSONArray value = json == null || key == null ? null : json.optJSONArray(key);
        return value != null ? value : new JSONArray();
    }

    /** The value of key as an int; 0 when it is absent or not a number. */
    public static int getInt(JSONObject json, String key) {
        return json == null || key == null ? 0 : json.optInt(key, 0);
    }

    /** The value of key as a boolean; false when it is absent. */
    public static boolean getBoolean(JSONObject json, String key) {
        return json != null && key != null && json.optBoolean(key, false);
    }

    public static String getJsonString(JSONObject json, String key) {
        return getString(json, key);
    }

    public static JSONArray getJsonArray(JSONObject json, String key) {
        return getJSONArray(json, key);
    }

    public static String jsonString(JSONObject json, String key) {
        return getString(json, key);
    }

    /** Deletes everything inside dir; dir itself stays. */
    public static void clearCache(String tag, File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteRecursively(tag, child);
        }
    }

    /** Deletes a file, or a directory with all it holds. */
    public static void deleteFile(String tag, File file) {
        if (file != null && file.exists()) {
            deleteRecursively(tag, file);
        }
    }

    private static void deleteRecursively(String tag, File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(tag, child);
            }
        }
        if (!file.delete()) {
            Log.w(tag != null ? tag : TAG, "could not delete " + file.getAbsolutePath());
        }
    }

    public static boolean fileExists(android.content.Context context, String path) {
        return path != null && new File(path).exists();
    }

    public static boolean isFileExist(android.content.Context context, String path) {
        return fileExists(context, path);
    }

    /** The current time as yyyyMMddHHmmss, for file names. */
    public static String currentTimeString() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    /** The current time as yyyyMMdd_HHmmss, for file names. */
    public static String getTimestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /** The MIME type for the extension of url (which may be URL-encoded); null when unknown. */
    public static String getMimeType(String url) {
        if (url == null) {
            return null;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null || extension.isEmpty()) {
            int dot = url.lastIndexOf('.');
            if (dot < 0) {
                return null;
            }
            extension = url.substring(dot + 1);
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }
}
