/*
 * Presents a directory listing as either a list or a grid, lets the user tick files with
 * checkboxes, and returns the ticked paths to the caller in the "filenames" string-array extra of
 * the result intent. changeDirectory is the hub. It reloads fileItems through FileLoader using the
 * current sort mode, type filter and hidden-file flag. It then installs a fresh adapter on
 * whichever view viewMode picks and rebuilds the breadcrumb bar and bottom icons. Navigation from
 * item clicks, breadcrumb buttons, the parent button, the back key and preference changes goes
 * through changeDirectory followed by restoreScrollPosition, which reads the per-directory offsets
 * that saveScrollPosition records. Selection is held twice, as FileItem.selected flags and as
 * selectedPaths, and collectSelected rebuilds the list from the flags.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.cyvotec.framework.activity.widget.popup.ActionPopup;
import com.cyvotec.framework.activity.widget.popup.PopupMenuItem;
import com.cyvotec.framework.c.FileHelper;
import com.cyvotec.framework.c.LocaleUtil;
import com.cyvotec.gwoneui.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

public class NAFileExplorerActivity extends ListActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Both views stay in the layout; changeDirectory hides both and shows only the one matching
	 * viewMode, so code touching the "other" view must tolerate it having no adapter.
	 */
	private ListView listView = null;
	private GridView gridView = null;
	private LinearLayout directoryButtons;

	/**
	 * Stored exactly as passed to changeDirectory, not normalised, and used as the key into
	 * scrollPositions.
	 */
	private String currentDir = null;
	/**
	 * Taken from File.getParent, so it is null when currentDir is "/"; the parent button and back
	 * key avoid navigating from "/" for that reason.
	 */
	private String parentDir = null;

	/**
	 * Filled from the "projectHomeDir" intent extra, falling back to storageRoot; the go-to popup
	 * offers the project-home entry only if this path exists.
	 */
	String projectHomeDir = null;

	private String keyString = "KEY_PLACEHOLDER";
	private byte[] keyBytes = null;

	/**
	 * Passed straight to FileLoader.loadFiles on every directory change.
	 */
	private boolean showHiddenFiles = false;
	/**
	 * Copied into each new adapter's selectionMode when changeDirectory builds it.
	 */
	private boolean selectable = true;
	/**
	 * Round-tripped through the instance-state bundle under "mylist:star_states"; a fresh start
	 * allocates 1000 entries.
	 */
	private boolean[] starStates = null;
	/**
	 * A non-empty list puts the screen into selection mode: item clicks are ignored, and the
	 * parent button and any key press clear the selection instead of navigating. The list itself
	 * is what btnSelectOk returns.
	 */
	private ArrayList<String> selectedPaths = new ArrayList<String>();

	/**
	 * Replaced by a new list on every changeDirectory, and its indexes line up with adapter
	 * positions, which the click and checkbox listeners rely on.
	 */
	ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
	/**
	 * Maps a directory string to the first visible position last recorded there, so returning to a
	 * folder restores roughly where the user was.
	 */
	HashMap<String, Integer> scrollPositions = new HashMap<String, Integer>();
	/**
	 * viewMode is 0 for list and 1 for grid. sortMode uses 1 to 8 as ascending/descending pairs
	 * for name, size, type and last-modified. typeFilter and gotoFolder use 1 to 6, matching the
	 * popup item ids.
	 */
	private int viewMode;
	int sortMode;
	int typeFilter;
	int gotoFolder;
	/**
	 * Defaults to 10 and is overridden by the "maxSelectCount" intent extra; the checkbox listener
	 * enforces it.
	 */
	int maxSelectCount = 10;
	/**
	 * One instance is shared by every list and grid adapter that changeDirectory creates.
	 */
	CheckBoxClickListener checkBoxListener = new CheckBoxClickListener();
	/**
	 * Kept so showMessageDialog can tell whether a dialog is already on screen.
	 */
	protected AlertDialog alertDialog = null;

	/**
	 * Evaluated once when the class loads; the named folders below are built by appending to it,
	 * and breadcrumbs compare path prefixes against sdcardDir by exact string.
	 */
	private static final String storageRoot = Environment
			.getExternalStorageDirectory().getPath();
	static final String sdcardDir = storageRoot;
	static final String musicDir = storageRoot + "/Music";
	static final String dcimDir = storageRoot + "/DCIM";
	static final String bluetoothDir = storageRoot + "/Bluetooth";
	static final String downloadDir = storageRoot + "/Download";

	private ItemClickListener itemClickListener;

	private ItemLongClickListener itemLongClickListener;
	/**
	 * Expects the active view to already hold an adapter of the matching type; changeDirectory
	 * installs one only when the directory had items.
	 */
	private void refreshAdapter() {
		if (viewMode == 0) {
			((ListFileAdapter) listView.getAdapter()).notifyDataSetChanged();
		} else {
			((GridFileAdapter) gridView.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Shared by list and grid; position indexes fileItems directly.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			if (selectedPaths.size() > 0) {
				// 선택된 항목이 있으면 클릭으로 파일을 열지 않는다.
				return;
			}

			if (position >= 0 && position < fileItems.size()) {
				FileItem fi = fileItems.get(position);
				// Saved before openFile, because opening a directory replaces fileItems and the
				// view's contents.
				saveScrollPosition(NAFileExplorerActivity.this, currentDir);
				openFile(fi.path);
			}
		}
	}

	/**
	 * Returning true marks the long press as consumed; nothing else happens on it.
	 */
	class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			return true;
		}
	}

	/**
	 * Resets both the path list and the per-item flags but does not redraw; callers follow with
	 * refreshAdapter and updateSelectionButtons.
	 */
	private void clearSelection() {
		selectedPaths.clear();

		for (int i = 0; i < fileItems.size(); i++) {
			FileItem fi = fileItems.get(i);
			fi.selected = false;
		}
	}

	/**
	 * The parameter shadows the field of the same name. The saved offset is applied to both views
	 * whatever the mode, and each count check keeps it inside the new listing. For example, a
	 * saved 40 in a folder that now holds 12 items is skipped.
	 */
	private void restoreScrollPosition(String currentDir) {

		if (fileItems.size() == 0)
			return;

		if (currentDir == null || scrollPositions.isEmpty()) {
			return;
		}

		if (scrollPositions.containsKey(currentDir)) {
			int position = scrollPositions.get(currentDir).intValue();
			if (position < listView.getCount())
				listView.setSelectionFromTop(position, 0);
			if (position < gridView.getCount())
				gridView.setSelection(position);
		}
	}

	/**
	 * Records the first visible position of whichever view viewMode selects; nothing is stored for
	 * an empty listing or a null directory.
	 */
	static void saveScrollPosition(NAFileExplorerActivity activity,
			String currentDir) {

		if (activity.fileItems.size() == 0)
			return;

		if (currentDir == null) {
			return;
		}

		if (activity.viewMode == 0) {
			int position = activity.listView.getFirstVisiblePosition();
			activity.scrollPositions.put(currentDir, position);
		} else {
			int position = activity.gridView.getFirstVisiblePosition();
			activity.scrollPositions.put(currentDir, position);
		}

	}

	private Uri getFileUri(File file) {
		Uri fileUri = null;
		Log.d("NAFileExplorerActivity", "getFileUri()");

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				fileUri = FileProvider.getUriForFile(this, getPackageName() + ".provider",
						file);
			} else {
				fileUri = Uri.fromFile(file);
			}
			Log.d("NAFileExplorerActivity", ">>> fileUri = " + fileUri);
		} catch (Exception e) {
			Log.d("NAFileExplorerActivity", ">>> e = " + e.toString());
			return null;
		}

		return fileUri;
	}

	/**
	 * Rebuilds the path bar from the absolute path. For "/mnt/data/docs", split gives "", "mnt",
	 * "data", "docs". The loop skips index 0 and accumulates "/mnt", "/mnt/data",
	 * "/mnt/data/docs", adding one button per prefix. It also re-binds the home and parent buttons
	 * on every call.
	 */
	private void updateBreadcrumbs() {

		if(currentDir == null) return;

		HorizontalScrollView scrollView = findViewById(R.id.scroll_text);

		File currentFile = new File(currentDir);
		String absoluteFilePath = currentFile.getAbsolutePath();
		String[] directoryPaths = absoluteFilePath.split("/");

		directoryButtons.removeAllViews();

		LinearLayout ll = directoryButtons;
		ll.setGravity(Gravity.CENTER_VERTICAL);

		View btnHome = findViewById(R.id.btn_home_dir);
		btnHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Home always jumps to the filesystem root, not to storageRoot.
				changeDirectory("/");
				restoreScrollPosition(currentDir);
			}
		});

		View ibtnParent = findViewById(R.id.btn_parent_dir);
		ibtnParent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// While items are ticked, the parent button cancels the selection and stays in the
				// folder.
				if (selectedPaths.size() > 0) {
					clearSelection();

					refreshAdapter();
					updateSelectionButtons();
					return;
				}

				// Nothing happens at "/", where parentDir would be null.
				if (!currentDir.equals("/")) {
					changeDirectory(parentDir);
					restoreScrollPosition(currentDir);
				}
			}
		});

		// Leading separator placed before the first segment; the root path yields no segment
		// buttons at all.
		if (directoryPaths.length > 1) {
			FrameLayout frame = new FrameLayout(this);
			frame.setBackgroundResource(R.drawable.ic_list_more);
			frame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
			ll.addView(frame);
		}

		String current_path = "";
		for (int i = 1; i < directoryPaths.length; i++) {
			current_path = current_path + "/" + directoryPaths[i];
			FrameLayout frame = new FrameLayout(this);
			frame.setBackgroundResource(R.drawable.ic_list_more);
			frame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));

			// The prefix that equals the storage root gets an icon button instead of a text label.
			if (current_path.equals(sdcardDir)) {
				ImageButton ibtnSdcard = new ImageButton(this);
				ibtnSdcard.setImageResource(R.drawable.ic_file_sdcard48);
				ibtnSdcard.setBackgroundColor(getResources().getColor(
						R.color.transparent));
				ibtnSdcard.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				ibtnSdcard.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						changeDirectory(storageRoot);
						restoreScrollPosition(currentDir);
					}
				});
				ll.addView(ibtnSdcard);
			} else if (current_path.equals("/system")) {
				ImageButton ibtnSystem = new ImageButton(this);
				ibtnSystem.setImageResource(R.drawable.ic_file_system48);
				ibtnSystem.setBackgroundColor(getResources().getColor(
						R.color.transparent));
				ibtnSystem.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				ibtnSystem.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						changeDirectory("/system");
						restoreScrollPosition(currentDir);
					}
				});
				ll.addView(ibtnSystem);
			} else {
				Button Button_temp = new Button(this);
				Button_temp.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				Button_temp.setTextAppearance(this, R.style.ButtonText);

				Button_temp.setBackgroundColor(getResources().getColor(
						R.color.transparent));// transparent
				Button_temp.setText(directoryPaths[i]);
				// The tag carries the full prefix path, so the shared click handler knows which
				// ancestor to open.
				Button_temp.setTag(current_path);
				Button_temp.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						String path = (String) v.getTag();
						changeDirectory(path);
						restoreScrollPosition(currentDir);
					}
				});
				ll.addView(Button_temp);

				// scroll the path bar to its end once the buttons are laid out
				scrollView.postDelayed(new Runnable() {
					public void run() {
						HorizontalScrollView layb = findViewById(R.id.scroll_text);
						layb.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
					}
				}, 100L);
			}

			// Separators go between segments only: for three segments, frames follow the first two
			// but not the last.
			if (directoryPaths.length > 1 && i < directoryPaths.length - 1) {
				ll.addView(frame);
			}
		}

	}

	/**
	 * Re-reads the same folder so new sort, filter or view settings take effect, then restores its
	 * scroll offset.
	 */
	public void reloadDirectory() {
		changeDirectory(currentDir);
		restoreScrollPosition(currentDir);
	}

	/**
	 * All three outlines are cleared first, so at most one is highlighted; changeDirectory calls
	 * this with (0, false) to clear them all.
	 */
	public void highlightBottomButton(int buttonId, boolean highlighted) {
		View ll_bottom1 = findViewById(R.id.ll_bottom_file_sort);
		View ll_bottom2 = findViewById(R.id.ll_bottom_type_search);
		View ll_bottom3 = findViewById(R.id.ll_bottom_goto_folder);

		ll_bottom1.setBackgroundResource(R.color.transparent);
		ll_bottom2.setBackgroundResource(R.color.transparent);
		ll_bottom3.setBackgroundResource(R.color.transparent);
		if (highlighted) {
			if (buttonId == R.id.btn_bottom_file_sort) {
				ll_bottom1.setBackgroundResource(R.drawable.shape_round_line_rect_1);
			} else if (buttonId == R.id.btn_bottom_type_search) {
				ll_bottom2.setBackgroundResource(R.drawable.shape_round_line_rect_1);
			} else if (buttonId == R.id.btn_bottom_goto_folder) {
				ll_bottom3.setBackgroundResource(R.drawable.shape_round_line_rect_1);
			}
		}
	}

	/**
	 * If an earlier dialog is still showing, the new message is dropped rather than stacked.
	 */
	public void showMessageDialog(String title, String message) {

		if (alertDialog != null) {
			if (alertDialog.isShowing()) {
				return;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton(getString(R.string.Ok), new EmptyClickListener(this));
		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * The locals shadow the fields of the same names, hence this.sortMode and friends. The
	 * view-mode icon shows the other mode, so list mode shows the grid icon. An unknown sortMode
	 * falls back to the name-ascending icon, while unknown filter or folder codes leave the icons
	 * unchanged.
	 */
	public void updateBottomButtonIcons() {

		View showMode = findViewById(R.id.btn_bottom_view_mode);
		View sortMode = findViewById(R.id.btn_bottom_file_sort);
		View typeSearchMode = findViewById(R.id.btn_bottom_type_search);
		View gotoFolder = findViewById(R.id.btn_bottom_goto_folder);

		switch (viewMode) {
			case 0:
				showMode.setBackgroundResource(R.drawable.ic_view_grid);
				break;
			case 1:
				showMode.setBackgroundResource(R.drawable.ic_view_list);
				break;
		}

		switch (this.sortMode) {
			case 1:
				sortMode.setBackgroundResource(R.drawable.ic_sort_file_name_asc);
				break;
			case 2:
				sortMode.setBackgroundResource(R.drawable.ic_sort_file_name_desc);
				break;
			case 3:
				sortMode.setBackgroundResource(R.drawable.ic_sort_file_size_asc);
				break;
			case 4:
				sortMode.setBackgroundResource(R.drawable.ic_sort_file_size_desc);
				break;
			case 5:
				sortMode.setBackgroundResource(R.drawable.ic_sort_file_type_asc);
				break;
			case 6:
				sortMode.setBackgroundResource(R.drawable.ic_sort_file_type_desc);
				break;
			case 7:
				sortMode.setBackgroundResource(R.drawable.ic_sort_file_lastmod_asc);
				break;
			case 8:
				sortMode.setBackgroundResource(R.drawable.ic_sort_file_lastmod_desc);
				break;
			default:
				sortMode.setBackgroundResource(R.drawable.ic_sort_file_name_asc);
				break;
		}

		switch (this.typeFilter) {
			case 1:
				typeSearchMode.setBackgroundResource(R.drawable.ic_ts_all);
				break;
			case 2:
				typeSearchMode.setBackgroundResource(R.drawable.ic_ts_txt);
				break;
			case 3:
				typeSearchMode.setBackgroundResource(R.drawable.ic_ts_xls);
				break;
			case 4:
				typeSearchMode.setBackgroundResource(R.drawable.ic_ts_ppt);
				break;
			case 5:
				typeSearchMode.setBackgroundResource(R.drawable.ic_ts_pdf);
				break;
			case 6:
				typeSearchMode.setBackgroundResource(R.drawable.ic_ts_hwp);
				break;
		}
		switch (this.gotoFolder) {
			case 1:
				gotoFolder.setBackgroundResource(R.drawable.ic_goto_sdcard);
				break;
			case 2:
				gotoFolder.setBackgroundResource(R.drawable.ic_goto_bluetooth);
				break;
			case 3:
				gotoFolder.setBackgroundResource(R.drawable.ic_goto_camera);
				break;
			case 4:
				gotoFolder.setBackgroundResource(R.drawable.ic_goto_music);
				break;
			case 5:
				gotoFolder.setBackgroundResource(R.drawable.ic_goto_download);
				break;
			case 6:
				gotoFolder.setBackgroundResource(R.drawable.ic_goto_project_home);
				break;
		}
	}

	/**
	 * Swaps the normal bottom bar for the attach bar whenever anything is ticked. The OK label
	 * reads, for instance, "OK(3/10)" with three items selected.
	 */
	public void updateSelectionButtons() {
		View ll_bottom_attach = findViewById(R.id.ll_bottom_file_attach);
		View ll_bottom_buttons = findViewById(R.id.ll_bottom_buttons);

		Button btnOk = findViewById(R.id.btnSelectOk);
		Button btnCancel = findViewById(R.id.btnSelectCancel);

		if (selectedPaths.size() > 0) {
			ll_bottom_attach.setVisibility(View.VISIBLE);
			ll_bottom_buttons.setVisibility(View.GONE);

		} else {
			ll_bottom_attach.setVisibility(View.GONE);
			ll_bottom_buttons.setVisibility(View.VISIBLE);
		}
		int selectCount = selectedPaths.size();
		btnOk.setText(String.format("%s(%d/%d)",
				getString(R.string.Ok), selectCount, 10));

		btnCancel.setText(getString(R.string.Cancel));
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 1 is handled, and only by logging.
		if (requestCode == 1) {
			Log.d("activity started", "gesture detected");
		}
	}

	/**
	 * Dispatches bottom-bar and header clicks by view id.
	 */
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.btn_back) {
			finish();
		} else if (id == R.id.btn_menu) {
			// the menu button has no action
		} else if (id == R.id.btnSelectOk) {
			// Returns the launching intent with the ticked paths added, then closes the screen.
			Intent intent = getIntent();
			intent.putStringArrayListExtra("filenames", selectedPaths);
			setResult(RESULT_OK, intent);
			finish();
		} else if (id == R.id.btnSelectCancel) {
			clearSelection();
			refreshAdapter(); 
			updateSelectionButtons();
		} else if (id == R.id.ll_bottom_goto_folder
				|| id == R.id.btn_bottom_goto_folder) {
			// Popup item ids match the gotoFolder codes used by updateBottomButtonIcons: 1 sdcard,
			// 2 bluetooth, 3 camera, 4 music, 5 download, 6 project home.
			highlightBottomButton(R.id.btn_bottom_goto_folder, true);

			ActionPopup mActionPopup = new ActionPopup(
					NAFileExplorerActivity.this, ActionPopup.VERTICAL);

			PopupMenuItem projectHomeItem = new PopupMenuItem(6,
					getString(R.string.goto_project_home_folder),
					getResources().getDrawable(R.drawable.ic_goto_project_home));

			PopupMenuItem sdcardItem = new PopupMenuItem(1,
					getString(R.string.goto_sdcard_folder), getResources()
							.getDrawable(R.drawable.ic_goto_sdcard));

			PopupMenuItem cameraItem = new PopupMenuItem(3,
					getString(R.string.goto_camera_folder), getResources()
							.getDrawable(R.drawable.ic_goto_camera));
			PopupMenuItem bluetoothItem = new PopupMenuItem(2,
					getString(R.string.goto_bluetooth_folder), getResources()
							.getDrawable(R.drawable.ic_goto_bluetooth));

			PopupMenuItem downloadItem = new PopupMenuItem(5,
					getString(R.string.goto_download_folder), getResources()
							.getDrawable(R.drawable.ic_goto_download));
			PopupMenuItem musicItem = new PopupMenuItem(4,
					getString(R.string.goto_music_folder), getResources()
							.getDrawable(R.drawable.ic_goto_music));

			// Folder entries other than sdcard appear only when the folder exists on the device;
			// they are added in the order project home, sdcard, music, download, camera,
			// bluetooth.
			File proj = new File(projectHomeDir);
			if (proj.exists()) {
				mActionPopup.addActionItem(projectHomeItem);
			}

			mActionPopup.addActionItem(sdcardItem);

			File sound = new File(musicDir);
			if (sound.exists()) {
				mActionPopup.addActionItem(musicItem);
			}
			File download = new File(downloadDir);
			if (download.exists()) {
				mActionPopup.addActionItem(downloadItem);
			}

			File cam = new File(dcimDir);
			if (cam.exists()) {
				mActionPopup.addActionItem(cameraItem);
			}
			File bluetooth = new File(bluetoothDir);
			if (bluetooth.exists()) {
				mActionPopup.addActionItem(bluetoothItem);
			}

			mActionPopup.setOnActionItemClickListener(new FileExplorerModeListener(this));
			mActionPopup.setOnDismissListener(new FileExplorerDismissListener(this));
			mActionPopup.setAnimStyle(ActionPopup.ANIM_REVEAL);
			mActionPopup.show(v);
		} else if (id == R.id.ll_bottom_type_search
				|| id == R.id.btn_bottom_type_search) {
			// Item ids 1 to 6 are the typeFilter codes whose icons updateBottomButtonIcons shows.
			highlightBottomButton(R.id.btn_bottom_type_search, true);

			ActionPopup mActionPopup = new ActionPopup(
					NAFileExplorerActivity.this, ActionPopup.VERTICAL);

			PopupMenuItem allItem = new PopupMenuItem(1,
					getString(R.string.type_search_all),
					getResources().getDrawable(R.drawable.ic_ts_all));
			PopupMenuItem txtItem = new PopupMenuItem(2,
					getString(R.string.type_search_txt),
					getResources().getDrawable(R.drawable.ic_ts_txt));
			PopupMenuItem xlsItem = new PopupMenuItem(3,
					getString(R.string.type_search_xls),
					getResources().getDrawable(R.drawable.ic_ts_xls));
			PopupMenuItem pptItem = new PopupMenuItem(4,
					getString(R.string.type_search_ppt),
					getResources().getDrawable(R.drawable.ic_ts_ppt));
			PopupMenuItem pdfItem = new PopupMenuItem(5,
					getString(R.string.type_search_pdf),
					getResources().getDrawable(R.drawable.ic_ts_pdf));
			PopupMenuItem hwpItem = new PopupMenuItem(6,
					getString(R.string.type_search_hwp),
					getResources().getDrawable(R.drawable.ic_ts_hwp));

			mActionPopup.addActionItem(allItem);
			mActionPopup.addActionItem(txtItem);
			mActionPopup.addActionItem(xlsItem);
			mActionPopup.addActionItem(pptItem);
			mActionPopup.addActionItem(pdfItem);
			mActionPopup.addActionItem(hwpItem);
			mActionPopup.setOnActionItemClickListener(new SearchSettingListener(this));
			mActionPopup.setOnDismissListener(new SearchDismissListener(this));
			mActionPopup.setAnimStyle(ActionPopup.ANIM_REVEAL);
			mActionPopup.show(v);

		} else if (id == R.id.ll_bottom_file_sort
				|| id == R.id.btn_bottom_file_sort) {
			highlightBottomButton(R.id.btn_bottom_file_sort, true);

			ActionPopup mActionPopup = new ActionPopup(
					NAFileExplorerActivity.this, ActionPopup.VERTICAL);

			// Each sort key gets one item with ids 1 to 4. Its icon switches to the descending
			// variant when sortMode is that key's ascending code; for example, sortMode 3 shows
			// size-descending on the size item.
			int IconId = R.drawable.ic_sort_file_name_asc;
			if (this.sortMode == 1) {
				IconId = R.drawable.ic_sort_file_name_desc;
			}
			PopupMenuItem nameItem = new PopupMenuItem(1, getString(R.string.sort_name), getResources().getDrawable(IconId));

			IconId = R.drawable.ic_sort_file_size_asc;
			if (this.sortMode == 3) {
				IconId = R.drawable.ic_sort_file_size_desc;
			}
			PopupMenuItem sizeItem = new PopupMenuItem(2, getString(R.string.sort_size), getResources().getDrawable(IconId));

			IconId = R.drawable.ic_sort_file_type_asc;
			if (this.sortMode == 5) {
				IconId = R.drawable.ic_sort_file_type_desc;
			}
			PopupMenuItem typeItem = new PopupMenuItem(3, getString(R.string.sort_type), getResources().getDrawable(IconId));

			IconId = R.drawable.ic_sort_file_lastmod_asc;
			if (this.sortMode == 7) {
				IconId = R.drawable.ic_sort_file_lastmod_desc;
			}
			PopupMenuItem lastModItem = new PopupMenuItem(4, getString(R.string.sort_lastmod), getResources().getDrawable(IconId));

			mActionPopup.addActionItem(nameItem);
			mActionPopup.addActionItem(sizeItem);
			mActionPopup.addActionItem(typeItem);
			mActionPopup.addActionItem(lastModItem);

			mActionPopup.setOnActionItemClickListener(new SortTypeListener(
					this));

			mActionPopup
					.setOnDismissListener(new SortDismissListener(this));
			mActionPopup.setAnimStyle(ActionPopup.ANIM_REVEAL);
			mActionPopup.show(v);

		} else if (id == R.id.ll_bottom_view_mode
				|| id == R.id.btn_bottom_view_mode) {
			// Toggles between 0 and 1; reloadDirectory then builds the adapter for the newly
			// chosen view.
			this.viewMode = (this.viewMode != 0) ? 0 : 1;

			reloadDirectory();
			updateBottomButtonIcons();

		}
	}

	/**
	 * The locale from the "langCode" extra, defaulting to "ko", is applied before super.onCreate
	 * and setContentView inflate the layout.
	 */
	@Override
	public void onCreate(Bundle icicle) {

		Intent intent = getIntent();

		String languageCode = intent.getStringExtra("langCode");
		if (languageCode == null)
			languageCode = "ko";

		LocaleUtil.setLocale(getApplicationContext(), languageCode);

		super.onCreate(icicle);
		setContentView(R.layout.file_list_main);

		Log.d("NAFileExplorerActivity", ">>> onCreate : ");

		Log.d("NAFileExplorerActivity", ">>> PROVIDER_PAUTHORITY : "
				+ getPackageName() + ".provider");

		directoryButtons = findViewById(R.id.directory_buttons);
		gridView = findViewById(R.id.grid);
		listView = findViewById(android.R.id.list);
		listView.setVerticalScrollBarEnabled(false);
		gridView.setVerticalScrollBarEnabled(false);

		itemClickListener = new ItemClickListener();
		itemLongClickListener = new ItemLongClickListener();
		listView.setOnItemLongClickListener(itemLongClickListener);
		gridView.setOnItemLongClickListener(itemLongClickListener);

		listView.setOnItemClickListener(itemClickListener);
		gridView.setOnItemClickListener(itemClickListener);

		// On press, the parent is asked not to intercept so an enclosing scroller cannot steal the
		// gesture. On release, interception is allowed again and the scroll offset is saved. Each
		// event is forwarded to the view's own onTouchEvent, and returning true keeps the stream.
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {

				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.getParent().requestDisallowInterceptTouchEvent(true);
					break;

				case MotionEvent.ACTION_UP:
					v.getParent().requestDisallowInterceptTouchEvent(false);

					saveScrollPosition(NAFileExplorerActivity.this,
							currentDir);
					break;
				}
				v.onTouchEvent(e);
				return true;
			}
		};
		listView.setOnTouchListener(onTouchListener);
		gridView.setOnTouchListener(onTouchListener);

		keyBytes = keyString.getBytes();

		new SecretKeySpec(keyBytes, 0, keyBytes.length,
				"DES");

		// Initial state is list view, name ascending, all file types and the sdcard folder icon.
		viewMode = 0;
		sortMode = 1;
		typeFilter = 1;
		gotoFolder = 1;
		updateBottomButtonIcons();

		// Failures while reading extras or loading the first folder are only logged, so the screen
		// still opens.
		try {

			String dirString = intent.getStringExtra("dir");
			projectHomeDir = intent.getStringExtra("projectHomeDir");
			maxSelectCount = intent.getIntExtra("maxSelectCount", 10);

			if (projectHomeDir == null) {
				projectHomeDir = storageRoot;
			}

			if (dirString != null) {
				changeDirectory(dirString);
			} else {
				changeDirectory(storageRoot);
			}

		} catch (Exception e) {
			Log.d("NAFileExplorerActivity", ">>> Exception " + e.getMessage());
		}

		// starStates comes from the saved bundle on recreation; otherwise a fresh array is
		// allocated.
		if (icicle != null) {
			starStates = icicle.getBooleanArray("mylist:star_states");
		} else {
			starStates = new boolean[1000];
		}

		updateBreadcrumbs();
	}

	/**
	 * Either view may hold an adapter from an earlier mode, so both are checked and their image
	 * caches cleared.
	 */
	protected void onDestroy() {
		fileItems.clear();
		selectedPaths.clear();

		super.onDestroy();

		ListFileAdapter listAdapter = (ListFileAdapter) listView
				.getAdapter();
		if (listAdapter != null) {
			listAdapter.imageLoader.clearCache();
			listAdapter.clear();
		}

		GridFileAdapter gridAdapter = (GridFileAdapter) gridView
				.getAdapter();
		if (gridAdapter != null) {
			gridAdapter.imageLoader.clearCache();
			gridAdapter.clear();
		}
	}

	/**
	 * With items ticked, any key clears the selection and is consumed. Back climbs one level
	 * except at storageRoot or "/", where it falls through to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (selectedPaths.size() > 0) {
			clearSelection();

			refreshAdapter();
			updateSelectionButtons();
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!currentDir.equals(storageRoot) && !currentDir.equals("/")) {
				changeDirectory(parentDir);
				restoreScrollPosition(currentDir);

				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// Search is reported as not handled.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBooleanArray("mylist:star_states", starStates);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only these three preference keys cause a reload.
		if ("displayhiddenfiles".equals(key) || "sortby".equals(key)
				|| "ascending".equals(key)) {
			reloadDirectory();
		}
	}

	/**
	 * Clears the given list and refills it in fileItems order. It is called with selectedPaths
	 * itself, so it must clear first to avoid duplicates.
	 */
	public void collectSelected(List<String> paths) {
		paths.clear();
		for (int i = 0; i < fileItems.size(); i++) {
			FileItem fi = fileItems.get(i);
			if (fi.selected) {
				paths.add(fi.path);
			}
		}
	}

	/**
	 * No existence check is made: the path is stored, loaded and shown as given. Both the item
	 * list and the selection are reset before loading, so a selection never carries over to
	 * another folder.
	 */
	public void changeDirectory(String dir) {
		File newDir = new File(dir);

		currentDir = dir;
		parentDir = newDir.getParent();
		fileItems.clear();
		selectedPaths.clear();
		fileItems = FileLoader.loadFiles(dir, sortMode, typeFilter,
				showHiddenFiles);

		Log.d("NAFileExplorerActivity", ">>> hidden : " + showHiddenFiles);
		Log.d("NAFileExplorerActivity", ">>> currentdir : " + currentDir);
		Log.d("NAFileExplorerActivity", ">>> parentfile : " + parentDir);

		View emptyView = findViewById(R.id.empty_view);

		// All three views are hidden first, so exactly one is shown afterwards. An empty folder
		// shows only the empty view and leaves the old adapters in place.
		listView.setVisibility(View.GONE);
		gridView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);

		if (fileItems.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);

		} else if (viewMode == 0) {
			// List view
			ListFileAdapter tmp = (ListFileAdapter) listView.getAdapter();
			if (tmp != null) {
				// The previous adapter of the same mode has its image cache cleared and is emptied
				// before being replaced.
				tmp.imageLoader.clearCache();
				tmp.clear();
			}

			ListFileAdapter adapter = new ListFileAdapter(this, fileItems);
			adapter.selectionMode = selectable;
			adapter.dismissListener = checkBoxListener;
			listView.setAdapter(adapter);
			listView.setVisibility(View.VISIBLE);

		} else {
			// Grid view
			GridFileAdapter tmp = (GridFileAdapter) gridView.getAdapter();
			if (tmp != null) {
				tmp.imageLoader.clearCache();
				tmp.clear();
			}

			GridFileAdapter adapter = new GridFileAdapter(this, fileItems);
			adapter.selectionMode = selectable;
			adapter.dismissListener = checkBoxListener;
			gridView.setAdapter(adapter);
			gridView.setVisibility(View.VISIBLE);
		}

		updateBreadcrumbs();

		highlightBottomButton(0, false);
		updateBottomButtonIcons();
	}

	public void openFile(String path) {
		File file = new File(path);
		String ext = FileHelper.getFileExtension(path);

		if (file.isDirectory()) {
			if (file.canRead()) {
				changeDirectory(path);
			} else {
				changeDirectory(path);
			}
		} else

		if (ext.equalsIgnoreCase(".mp3") || ext.equalsIgnoreCase(".wav")) {
			try {
				Intent i = new Intent();
				i.setAction(android.content.Intent.ACTION_VIEW);
				i.setDataAndType(getFileUri(file), "audio/*");
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (ext.equalsIgnoreCase(".pdf")) {
			try {
				Intent i = new Intent();
				i.setAction("android.intent.action.VIEW");
				i.setDataAndType(getFileUri(file),"application/pdf");
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(i);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			String mime = MimeUtils.getMimeType(file.getName());
			Intent i = new Intent();
			i.setAction(android.content.Intent.ACTION_VIEW);
			i.setDataAndType(getFileUri(file), mime);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			try {
				startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(NAFileExplorerActivity.this, "No application to open  file", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * No menu items are added.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	/**
	 * Finds the row that owns the checkbox through the active view's getPositionForView, so index
	 * matches fileItems, and sets that item's flag from the box state.
	 */
	class CheckBoxClickListener implements View.OnClickListener {

		public void onClick(View view) {

			CheckBox cb = (CheckBox) view;

			int index = 0;
			if (viewMode == 0) {
				index = listView.getPositionForView(view);
			} else {
				index = gridView.getPositionForView(view);
			}

			Log.d("NAFileExplorerActivity", "OnFileItemCheckboxClickListener : " + index);

			FileItem item = fileItems.get(index);

			item.selected = cb.isChecked();

			// Rebuilt from the flags rather than updated incrementally, so the list always mirrors
			// fileItems.
			collectSelected(selectedPaths);

			View ll_bottom_attach = findViewById(R.id.ll_bottom_file_attach);
			View ll_bottom_buttons = findViewById(R.id.ll_bottom_buttons);

			Button btnOk = findViewById(R.id.btnSelectOk);

			if (selectedPaths.size() > 0) {
				ll_bottom_attach.setVisibility(View.VISIBLE);
				ll_bottom_buttons.setVisibility(View.GONE);

			} else {
				ll_bottom_attach.setVisibility(View.GONE);
				ll_bottom_buttons.setVisibility(View.VISIBLE);
			}

			int selectCount = selectedPaths.size();
			// Exceeding the limit rolls back the click. With maxSelectCount 10, ticking an
			// eleventh item gives 11, so that item is unticked, the list is rebuilt to 10 and the
			// message is shown, while the OK label keeps its previous "(10/10)" text.
			if(selectCount > maxSelectCount) {
				item.selected = false;
				refreshAdapter();
				collectSelected(selectedPaths);
				String msg = String.format(getString(R.string.upload_error_max_count_over),maxSelectCount);
				showMessageDialog(getString(R.string.Information), msg);

			} else {
				btnOk.setText(String.format("%s(%d/%d)", getString(R.string.Select), selectCount,maxSelectCount));
			}

		}
	}

}
