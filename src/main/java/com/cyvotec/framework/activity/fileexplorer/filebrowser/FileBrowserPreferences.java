package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The file browser's settings, kept in the default preferences.
 */
public class FileBrowserPreferences {

	/** Whether thumbnails are also cached on disk ("cachefiles", on unless turned off). */
	public static boolean isCacheEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cachefiles", true);
	}
}
