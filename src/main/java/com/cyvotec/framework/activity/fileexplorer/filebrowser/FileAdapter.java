/*
 * An ArrayAdapter over FileItem rows that keeps the activity and the backing list, and gives each
 * adapter instance its own ImageLoader and ThumbnailCache for thumbnails.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class FileAdapter extends ArrayAdapter<FileItem> {
    protected Activity activity;
    protected ArrayList<FileItem> items;
    protected ImageLoader imageLoader;
    protected ThumbnailCache thumbCache;
    /**
     * The constructor sets neither selectionMode nor dismissListener, so both start at their
     * defaults.
     */
    protected boolean selectionMode;
    protected NAFileExplorerActivity.CheckBoxClickListener dismissListener;

	public FileAdapter(Activity activity, int textViewResourceId,
			ArrayList<FileItem> items) {
		super(activity, textViewResourceId, items);
		this.activity = activity;
		imageLoader = new ImageLoader(activity);
        thumbCache = new ThumbnailCache(activity);
		this.items = items;
	}
	
}
