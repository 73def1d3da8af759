package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.cyvotec.framework.c.FileHelper;
import com.cyvotec.gwoneui.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the icons of APK files off the main thread and keeps them by path. A view gets its icon
 * only while its tag is still that path, since list rows are recycled.
 */
public class ThumbnailCache {
	private static final Map<String, Drawable> icons = new ConcurrentHashMap<String, Drawable>();
	private static final ExecutorService pool = Executors.newSingleThreadExecutor();
	private final FileHelper fileHelper;

	public ThumbnailCache(Activity activity) {
		fileHelper = new FileHelper(activity);
	}

	public void loadApkIcon(final String path, final Activity activity, final ImageView imageView) {
		Drawable cached = icons.get(path);
		if (cached != null) {
			imageView.setImageDrawable(cached);
			return;
		}
		imageView.setImageResource(R.drawable.apk_file);
		pool.execute(new Runnable() {
			@Override
			public void run() {
				final Drawable icon = fileHelper.getApkIcon(path);
				icons.put(path, icon);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (path.equals(imageView.getTag())) {
							imageView.setImageDrawable(icon);
						}
					}
				});
			}
		});
	}
}
