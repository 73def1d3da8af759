/*
 * When the action popup closes, logs the dismissal and turns off the highlight on the activity's
 * bottom go-to-folder button.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import android.util.Log;

import com.cyvotec.framework.activity.widget.popup.ActionPopup;
import com.cyvotec.gwoneui.R;

	class FileExplorerDismissListener implements ActionPopup.PopupDismissListener {
		final NAFileExplorerActivity activity;

		FileExplorerDismissListener(NAFileExplorerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onDismiss() {
			Log.d("NAFileExplorerActivity", "setOnDismissListener !!");
			activity.highlightBottomButton(R.id.btn_bottom_goto_folder, false);
		}
	}
