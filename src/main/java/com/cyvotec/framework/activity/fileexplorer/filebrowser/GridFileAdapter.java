/*
 * Builds the grid cells of the file browser, each showing an item's name, an optional selection
 * checkbox and an icon chosen by inspecting the file on disk. Cell views are recycled through a
 * GridViewHolder kept in the view's tag. APK files get their icon from thumbCache, image files get
 * a thumbnail from imageLoader, and everything else gets a stock icon from FileIconProvider. The
 * item list, selection mode, click listener and loaders come from the FileAdapter base class.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvotec.framework.c.FileHelper;
import com.cyvotec.framework.c.FileIconProvider;
import com.cyvotec.gwoneui.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 파일 브러우져에서 그리드 모드로 보여줄 때, 파일 아이템들을 어댑팅하는 객체
 */
public class GridFileAdapter extends FileAdapter
{
	/**
	 * Passes the grid cell layout to FileAdapter; getView below inflates the same layout itself.
	 */
	public GridFileAdapter(Activity activity, ArrayList<FileItem> data)
	{
		super(activity, R.layout.item_grid_row, data);

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		GridViewHolder holder;

		// A fresh cell gets a holder stored as its tag, so a recycled cell skips the findViewById
		// lookups.
		if(convertView == null)
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.item_grid_row, null);
			holder = new GridViewHolder(convertView);
			convertView.setTag(holder);
		}
		else
		{
			holder = (GridViewHolder) convertView.getTag();
		}

		// Returns the cell unbound when the position lies past the current list, which can happen
		// if the list shrank before the grid asked for the view.
		if(position >= items.size())
		{
			return convertView;
		}

		/* 파일 아이템 //////////////////////////////////////////////////////*/
		FileItem item = items.get(position);
		/* checkBox *///////////////////////////////////////////////////////
		if(selectionMode == true)
		{
			holder.checkBox.setVisibility(View.VISIBLE);
			if(item.selected == true)
			{
				holder.checkBox.setChecked(item.selected);
			}
			else
			{
				holder.checkBox.setChecked(item.selected);
			}
			// Checkbox clicks go to the adapter's shared dismissListener rather than to a per-item
			// handler.
			holder.checkBox.setOnClickListener(dismissListener);
		}
		else
		{
			holder.checkBox.setVisibility(View.GONE);
		}

		/* label *///////////////////////////////////////////////////////////
		holder.labelView.setText(item.name);

		/* icon *///////////////////////////////////////////////////////////
		String path = item.path;
		File file = new File(path);
		String ext = FileHelper.getFileExtension(path);

		// getFileExtension evidently returns the dot, since it is compared with ".apk"; the isFile
		// check keeps a folder named like "x.apk" on the directory path.
		if(file.isFile() && ext.equalsIgnoreCase(".apk"))
		{
			// The tag records which path this possibly recycled icon view now shows.
			holder.iconView.setTag(path);
			thumbCache.loadApkIcon(path, activity, holder.iconView);
		}
		else if(file.isFile() && (ext.equalsIgnoreCase(".jpg") ||
			ext.equalsIgnoreCase(".png") ||
			ext.equalsIgnoreCase(".gif") ||
			ext.equalsIgnoreCase(".jpeg") ||
			ext.equalsIgnoreCase(".tiff")))
		{
			holder.iconView.setTag(path);
			imageLoader.loadThumbnail(path, activity, (ImageView) holder.iconView);
		}
		else if(file.isDirectory())
		{
			holder.iconView.setImageDrawable(FileIconProvider.getFileIcon(activity, path));
			holder.iconView.setTag(path);
			// Folders never show a checkbox, even in selection mode; the next bind of the recycled
			// cell sets visibility again.
			holder.checkBox.setVisibility(View.GONE);
		}
		else
		{
			holder.iconView.setTag(path);
			holder.iconView.setImageDrawable(FileIconProvider.getFileIcon(activity, path));
		}

		return convertView;
	}

	class GridViewHolder
	{
		public TextView labelView;
		public CheckBox checkBox;
		public ImageView iconView;

		GridViewHolder(View targetView)
		{
			labelView = null;
			checkBox = null;
			iconView = null;

			labelView = targetView.findViewById(R.id.label);
			iconView = targetView.findViewById(R.id.icon);
			checkBox = targetView.findViewById(R.id.select_icon);
		}
	}

}
