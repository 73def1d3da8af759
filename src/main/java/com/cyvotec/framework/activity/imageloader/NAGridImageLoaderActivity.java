/*
 * Lets the user pick images or videos from the device media store, up to a limit, and returns
 * their paths to the caller. onCreate reads fileMode, maxSelectCount and langCode from the
 * launching intent, builds the grid and starts loader 0 for images or loader 1 for videos.
 * onLoadFinished copies the paths of files that exist into the shared items list and refreshes the
 * grid, once when 500 items are reached and again at the end. A thumbnail tap calls
 * toggleSelection, which enforces the limit and updates the checkbox, the overlay and the OK
 * button count. OK returns the selected paths in the launching intent under "filenames" with
 * RESULT_OK.
 */
package com.cyvotec.framework.activity.imageloader;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvotec.framework.activity.NABaseFragmentActivity;
import com.cyvotec.framework.c.LocaleUtil;
import com.cyvotec.gwoneui.R;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.ArrayList;

public class NAGridImageLoaderActivity extends NABaseFragmentActivity implements  AbsListView.OnScrollListener, View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * "image" selects photos and any other value selects videos; the value is replaced in
	 * onCreate.
	 */
	String fileMode = "";
	GridView gridView;
	ImageGridAdapter adapter;
	Button selectOkButton;
	TextView titleView;
	ArrayList<ImageItem> items; // 이미지 아이템 목록
	/**
	 * The default of 10 applies only until onCreate reads the intent, which also falls back to 10.
	 */
	int maxSelectCount = 10;

	/**
	 * Set just before the loader starts, so the elapsed time logged in onLoadFinished covers the
	 * query and the copy.
	 */
	long startTime = 0;
	/**
	 * Makes the early refresh at 500 items happen at most once per activity.
	 */
	boolean limitReached = false;

	/**
	 * Static, so the activity is passed in to reach its items, limit and button. The limit blocks
	 * only new selections: with maxSelectCount 10 and 10 items chosen, tapping an unchosen cell
	 * shows the alert, while tapping a chosen one still clears it.
	 */
	static void toggleSelection(NAGridImageLoaderActivity activity, ImageItem item, ImageCellHolder cellHolder)
	{
		// 선택된 이미지 개수
		int selectCount = activity.countSelected();

		// 선택되지 않았는데 선택수가 최대 개수를 초과했다면 선택할 수 없다.
		if (!item.isSelected() && selectCount >= activity.maxSelectCount) {
			String infoFmt = activity.getResources().getString(R.string.upload_error_max_count_over);
			String msg = String.format(infoFmt, activity.maxSelectCount);
			activity.showAlertDialog(activity.getResources().getString(R.string.Information), msg);
			return;
		}

		// Selection state lives in the ImageItem, so a recycled cell shows it correctly on the
		// next getView.
		boolean selected = !item.isSelected();
		// 아이템 선택 상태 저장
		item.setSelected(selected);
		// 체크박스 상태 변경
		cellHolder.checkBox.setChecked(selected);
		// 이미지 전경 처리 (회색톤 반투명)
		if (selected) {
			cellHolder.foregroundView.setVisibility(View.VISIBLE);
		} else {
			cellHolder.foregroundView.setVisibility(View.GONE);
		}
		// 선택된 이미지 개수 표시
		selectCount = activity.countSelected();
		String btnFmt = "%s(%d/%d)";
		String addlabel = String.format(btnFmt, activity.getResources().getString(R.string.Select), selectCount, activity.maxSelectCount);
		activity.selectOkButton.setText(addlabel);
	}

	/**
	 * Does nothing once the activity is finishing; otherwise hands the adapter the same list it
	 * already holds, which amounts to a data-changed notification.
	 */
	private void refreshGrid()
	{
		if(this.isFinishing())
		{
			return;
		}
		Log.i("NAGridActivity", "updateUI()");
		adapter.updateItems(items);
	}

	/**
	 * Scans every item on each call, so a toggle costs two full passes over the list.
	 */
	public int countSelected()
	{
		int total = 0;
		for(int i=0; i < items.size(); i++)
		{
			if(items.get(i).isSelected())
			{
				total++;
			}
		}
		return total;
	}

	/**
	 * Both queries read only the file path column and sort newest first by DATE_ADDED; the id
	 * passed in onCreate decides between images and videos.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		Log.d("NAGridActivity", "onCreateLoader() id : " + id + ", args : " + args);

		String[] proj =
		{
			MediaStore.Files.FileColumns._ID,
			MediaStore.Files.FileColumns.DATA
		};

		Uri fileUri = (id == 0) ? (MediaStore.Images.Media.EXTERNAL_CONTENT_URI) : (MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

		return new CursorLoader(this, fileUri, proj,
			null, null, MediaStore.Files.FileColumns.DATE_ADDED + " desc");
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor result)
	{
		// The cursor supplies only the DATA column; the two branches below differ only in which
		// loader id they destroy afterwards.
		Cursor data = (Cursor) result;
		Log.d("NAGridActivity", "onLoadFinished() loader : " + loader + ", data : " + data);
		Log.d("NAGridActivity", "data.getCount() : " + data.getCount());
		// 이미지 썸네일 목록 보여줌.
		if(fileMode.equals("image"))
		{
			// Rows are appended to the list the adapter already displays, so a refresh is all that
			// is needed to show them.
			Log.i("NAGridActivity", "findImageThumbList()");
			if (data.getCount() > 0)
			{
				int pathCol = data.getColumnIndex(MediaStore.Files.FileColumns.DATA);

				try
				{
					// Copying stops early if the cursor is closed or the activity starts
					// finishing.
					while (!data.isClosed() && data.moveToNext() && !this.isFinishing())
					{
						String path;
						path = data.getString(pathCol);
						try
						{
							File file = new File(path);
							// Media-store rows whose file is gone from disk are skipped, so the
							// grid only lists paths that exist.
							if (!file.exists()) continue;
						} catch (Exception e)
						{
							Log.d("NAGridActivity", e.toString());
							continue;
						}
						items.add(new ImageItem(path));

						// With 1,200 matching files, the grid refreshes once at the 500th item and
						// once more after the loop, so the user sees the first items without
						// waiting for the rest.
						if (limitReached == false && items.size() >= 500)
						{
							limitReached = true;
							refreshGrid(); // 500장을 로딩하면 한번 보여준다
						}
					}
				}catch (Exception e)
				{
					Log.d("NAGridActivity", e.toString());
				}
			}
			// The loader is destroyed after one delivery, since its rows are already copied into
			// items.
			LoaderManager.getInstance(this).destroyLoader(0);
		}
		else
		{
			if (data.getCount() > 0)
			{
				int pathCol = data.getColumnIndex(MediaStore.Files.FileColumns.DATA);

				try
				{
					while (!data.isClosed() && data.moveToNext() && !this.isFinishing())
					{
						String path;
						path = data.getString(pathCol);
						try
						{
							File file = new File(path);
							// Same existence check as the image branch.
							if (!file.exists()) continue;
						} catch (Exception e)
						{
							Log.d("NAGridActivity", e.toString());
							continue;
						}
						items.add(new ImageItem(path));

						if (limitReached == false && items.size() >= 500)
						{
							limitReached = true;
							refreshGrid(); // 500장을 로딩하면 한번 보여준다
						}
					}
				}catch (Exception e)
				{
					Log.d("NAGridActivity", e.toString());
				}
			}
			// Destroys the video loader started with id 1 in onCreate.
			LoaderManager.getInstance(this).destroyLoader(1);
		}
		long duration = System.currentTimeMillis() - startTime;
		// Prints seconds and milliseconds, for example a duration of 2345 ms is shown as 2.345.
		Log.d("NAGridActivity", "경과 시간 : " + (duration / 1000) + "." + String.format("%03d", (duration % 1000)));

		refreshGrid();
	}

	/**
	 * The items were copied out of the cursor, so nothing refers to it any more.
	 */
	public void onLoaderReset(Loader<Cursor> loader)
	{
	}

	@Override
	public void onClick(final View v)
	{
		// The more button is registered in onCreate but has no branch here, so tapping it does
		// nothing.
		if(v.getId() == R.id.btn_back)
		{
			finish();
		}
		else if(v.getId() == R.id.btn_menu)
		{
			// 메뉴 버튼은 아무 동작도 하지 않는다.
		}
		else if(v.getId() == R.id.btnSelectOk)
		{
			ArrayList<String>	values	= new ArrayList<String>();
			for (int j=0; j < items.size(); j++) {
				if (items.get(j).isSelected())	{					
					values.add(items.get(j).getPath());
					Log.e("NAGridActivity", "value = "+items.get(j).getPath());
				}
			}
			
			// The launching intent is reused as the result, so the caller receives its own extras
			// plus the selected paths under "filenames".
			Intent data = getIntent();
			data.putStringArrayListExtra("filenames", values);
			setResult(RESULT_OK, data);
			finish();
		}
		else if(v.getId() == R.id.btnSelectCancel)
		{
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The locale is applied before the layout is inflated; it falls back to "ko" when the
		// caller passes no language.
		String nowLangCode = getIntent().getStringExtra("langCode");
		if(nowLangCode == null)
		{
			nowLangCode = "ko";
		}
		LocaleUtil.setLocale(this.getApplicationContext(), nowLangCode);

		super.onCreate(savedInstanceState);
		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.org_ui_image_loader);

		// This list is shared with the adapter and filled later by onLoadFinished.
		items = new ArrayList<ImageItem>();
		gridView = findViewById(R.id.gvImageList);
		gridView.setOnScrollListener(this);
		selectOkButton = findViewById(R.id.btnSelectOk);
		
		findViewById(R.id.mBtnMore).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_menu).setOnClickListener(this);
		findViewById(R.id.btnSelectOk).setOnClickListener(this);
		findViewById(R.id.btnSelectCancel).setOnClickListener(this);

		titleView = findViewById(R.id.mTxtTitle);

		Intent intent = getIntent();
		fileMode = intent.getStringExtra("fileMode");
		// Without the extra, the limit falls back to 10.
		maxSelectCount = intent.getIntExtra("maxSelectCount", 10);

		// Any value other than "image" is treated as video, both here and in the loader choice
		// below.
		if(fileMode.equals("image"))
		{
			titleView.setText(getResources().getString(R.string.Upload_SelectImage));
		}
		else
		{
			titleView.setText(getResources().getString(R.string.Upload_SelectVideo));
		}

		adapter = new ImageGridAdapter(this, R.layout.org_item_grid_image_cell, items);
		gridView.setAdapter(adapter);

		startTime = System.currentTimeMillis();

		/* LoaderManager를 이용한 데이터 로딩 */
		if(fileMode.equals("image"))
		{
			LoaderManager.getInstance(this).initLoader(0, null, this);
		}
		else
		{
			LoaderManager.getInstance(this).initLoader(1, null, this);
		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Clears the list shared with the adapter once the activity is gone.
		if(items != null)
		{
			items.clear();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Do nothing
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Do nothing
	}

	/**
	 * Caches a cell's child views; foregroundView is the overlay shown while the cell is selected.
	 */
	static class ImageCellHolder
	{
		ImageView thumbView;
		CheckBox checkBox;
		ProgressBar progressBar;
		ImageView foregroundView;
	}

	private class ImageGridAdapter extends BaseAdapter
	{
		private final Context context;
		private final LayoutInflater inflater;
		private final int layoutResId;
		/**
		 * Starts as the activity's own list, so rows appended by the loader appear after
		 * notifyDataSetChanged.
		 */
		private ArrayList<ImageItem> items;

		public ImageGridAdapter(Context context, int layoutResId, ArrayList<ImageItem> items)
		{
			this.context = context;
			this.layoutResId = layoutResId;
			this.items = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void updateItems(ArrayList<ImageItem> newList)
		{
			Log.d("NAGridActivity", "update() newList = " + newList.size());
			this.items = newList;
			notifyDataSetChanged();
		}
		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Uses the position as the id, since items carry no stable identifier.
			return position;
		}

		@Override
		public View getView(final int position, View cellLayout, ViewGroup parent)
		{
			final ImageCellHolder cellHolder;
			
			if (cellLayout == null) {
				// 셀 레이아웃을 읽어들임
				cellLayout = inflater.inflate(layoutResId, parent, false);
				cellHolder = new ImageCellHolder();
				cellHolder.thumbView = cellLayout.findViewById(R.id.ivImage);
				cellHolder.checkBox = cellLayout.findViewById(R.id.chkImage);
				cellHolder.progressBar = cellLayout.findViewById(R.id.progressBar);
				cellHolder.foregroundView = cellLayout.findViewById(R.id.forgroundView);

				Resources res = getResources();
				// The progress drawable is set only when the cell is first inflated.
				cellHolder.progressBar.setProgressDrawable(res.getDrawable(R.drawable.progressbar_custom_01));
				cellLayout.setTag(cellHolder);
			} else {
				cellHolder = (ImageCellHolder) cellLayout.getTag();
			}

			final ImageItem item = items.get(position);

			// 선택 상태 반영
			boolean checked = item.isSelected();			

			// Checkbox and overlay are both reset on every bind, because a recycled cell may carry
			// the previous item's state.
			cellHolder.checkBox.setChecked(checked);
			if (checked) {
				cellHolder.foregroundView.setVisibility(View.VISIBLE);
			} else {
				cellHolder.foregroundView.setVisibility(View.GONE);
			}
			
			// 셀 클릭 핸들러 지정
			final ImageCellHolder ch = cellHolder;
			// The listener is rebound on each bind, so a recycled cell toggles the item it now
			// shows.
			cellHolder.thumbView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggleSelection(NAGridImageLoaderActivity.this, item, ch);
				}
			});

			cellLayout.setBackgroundColor(0xffececec);

			// Glide loads the file path into the thumbnail view and shows the image icon until it
			// is ready; loading into a reused view replaces that view's earlier request.
			RequestBuilder<Drawable> thumbLoader = Glide.with(context).load(item.getPath());
			thumbLoader = (RequestBuilder<Drawable>) thumbLoader.placeholder(R.drawable.ic_file_image);
			thumbLoader.into(cellHolder.thumbView);

			return cellLayout;
		}
	}
}
