/*
 * Builds the list rows of the file browser, each with the name, the last-modified time, a size
 * line, an optional selection checkbox and an icon. It follows the same holder recycling and icon
 * choice as the grid adapter: APK icons come from thumbCache, image thumbnails from imageLoader,
 * and other icons from FileIconProvider. It adds file metadata read straight from disk on every
 * bind. The item list, selection mode and loaders come from FileAdapter.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import android.app.Activity;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvotec.framework.c.FileHelper;
import com.cyvotec.framework.c.FileIconProvider;
import com.cyvotec.gwoneui.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 파일 브러우져에서 리스트 모드로 보여줄 때, 파일 아이템들을 어댑팅하는 객체
 */
public class ListFileAdapter extends FileAdapter
{
	public ListFileAdapter(Activity activity, ArrayList<FileItem> data)
	{
		super(activity, R.layout.item_list_row, data);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ListViewHolder holder;

		// A new row gets a ListViewHolder in its tag, so rebinding a recycled row skips the view
		// lookups.
		if(convertView == null)
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.item_list_row, null);
			holder = new ListViewHolder(convertView);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ListViewHolder) convertView.getTag();
		}

		// Positions beyond the current list return the row as it is, without binding.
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
			// Checkbox clicks go to the adapter's shared dismissListener.
			holder.checkBox.setOnClickListener(dismissListener);
		}
		else
		{
			holder.checkBox.setVisibility(View.GONE);
		}

		/* label *///////////////////////////////////////////////////////////
		holder.labelView.setText(item.name);

		/* date *///////////////////////////////////////////////////////////
		String path = item.path;
		// Made visible on every bind because a recycled row that last showed a folder had this
		// view hidden.
		holder.infoView.setVisibility(View.VISIBLE);

		File file = new File(path);
		// A new formatter is built on each bind and uses the device's default locale and time
		// zone; lastModified returns 0 for a missing file, so such a row shows the epoch date.
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		System.out.println("After Format : " + formatter.format(file.lastModified()));
		holder.info2View.setText(formatter.format(file.lastModified()));

		/* icon *///////////////////////////////////////////////////////////
		String ext = FileHelper.getFileExtension(path);
		// The extension includes its dot, and matching ignores case, so "PHOTO.JPG" takes the
		// image branch.
		if(file.isFile() && ext.equalsIgnoreCase(".apk"))
		{
			holder.iconView.setTag(path);
			thumbCache.loadApkIcon(path, activity, holder.iconView);
			holder.infoView.setTag(path);
			// formatFileSize turns the byte count into a short unit string, for example about "1.5
			// MB" for 1,500,000 bytes.
			holder.infoView.setText(Formatter.formatFileSize(activity, file.length()));
		}
		else if(file.isFile() && (ext.equalsIgnoreCase(".jpg") ||
			ext.equalsIgnoreCase(".png") ||
			ext.equalsIgnoreCase(".gif") ||
			ext.equalsIgnoreCase(".jpeg") ||
			ext.equalsIgnoreCase(".tiff")))
		{
			// Unlike the other branches, this tag uses the absolute path rather than item.path.
			holder.iconView.setTag(file.getAbsolutePath());
			imageLoader.loadThumbnail(path, activity, (ImageView) holder.iconView);
			holder.infoView.setTag(path);
			holder.infoView.setText(Formatter.formatFileSize(activity, file.length()));
		}
		else if(file.isDirectory())
		{
			// Folders show no size line and, as in the grid, no checkbox.
			holder.infoView.setVisibility(View.GONE);
			holder.iconView.setTag(path);
			holder.iconView.setImageDrawable(FileIconProvider.getFileIcon(activity, path));
			holder.checkBox.setVisibility(View.GONE);
		}
		else
		{
			holder.iconView.setTag(path);
			holder.iconView.setImageDrawable(FileIconProvider.getFileIcon(activity, path));
			// Files of other types also show their size, but this branch leaves the info view's
			// tag unchanged.
			holder.infoView.setText(Formatter.formatFileSize(activity, file.length()));
		}
		return convertView;
	}

	class ListViewHolder
	{
		public TextView labelView;
		public TextView infoView;
		public TextView info2View;
		public CheckBox checkBox;
		public ImageView iconView;

		/**
		 * Looks up every child view once per inflated row so getView can rebind by field access.
		 */
		ListViewHolder(View targetView)
		{
			labelView = null;
			infoView = null;
			info2View = null;
			checkBox = null;
			iconView = null;

			labelView = targetView.findViewById(R.id.label);
			infoView = targetView.findViewById(R.id.info);
			info2View = targetView.findViewById(R.id.info2);
			iconView = targetView.findViewById(R.id.icon);
			checkBox = targetView.findViewById(R.id.select_icon);

			LinearLayout checkboxLayout = targetView.findViewById(R.id.ll_checkbox);
			LinearLayout row = targetView.findViewById(R.id.row_layout);
		}
	}
}
