package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

public class MimeUtils {
    private static Map<String, String> extensionMimeTypes = new HashMap<String, String>();

    public static String getMimeType(String fileName) {
        // ext keeps its leading dot, e.g. "a.Pdf" gives ".Pdf"; substring(1) strips the dot for
        // MimeTypeMap.
        String ext = fileName == null ? "" : (fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf(".")) : "");
        if (ext.length() > 0) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1));
            if (mimeType != null) {
                return mimeType;
            }
        }

        ext = ext.toLowerCase();
        String mimeType = extensionMimeTypes.get(ext);
        if (mimeType == null) {
            mimeType = "*/*";
        }

        return mimeType;
    }
}
