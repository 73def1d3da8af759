/*
 * Handles a choice in the go-to-folder popup by storing the mode code on the activity and
 * switching to the folder mapped to that code. It then clears the button highlight and refreshes
 * the bottom icons.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import com.cyvotec.framework.activity.widget.popup.ActionPopup;
import com.cyvotec.gwoneui.R;

	class FileExplorerModeListener implements ActionPopup.OnModeSelectedListener {
		final NAFileExplorerActivity activity;

		FileExplorerModeListener(NAFileExplorerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemSelected(ActionPopup popup, int index, int mode) {
			// Stored before the switch so that updateBottomButtonIcons reads the new code; a code
			// with no case below keeps the current directory but is still recorded.
			activity.gotoFolder = mode;
			// Codes as the popup and updateBottomButtonIcons number them.
			switch (mode) {
				case 6:
					activity.changeDirectory(activity.projectHomeDir);
					break;

				case 5:
					activity.changeDirectory(NAFileExplorerActivity.downloadDir);
					break;
				case 3:
					activity.changeDirectory(NAFileExplorerActivity.dcimDir);
					break;
				case 4:
					activity.changeDirectory(NAFileExplorerActivity.musicDir);
					break;
				case 2:
					activity.changeDirectory(NAFileExplorerActivity.bluetoothDir);
					break;
				case 1:
					activity.changeDirectory(NAFileExplorerActivity.sdcardDir);
					break;
				// Code 9 opens the same download folder as code 5.
				case 9:
					activity.changeDirectory(NAFileExplorerActivity.downloadDir);
					break;
			}
			activity.highlightBottomButton(R.id.btn_bottom_goto_folder, false);
			activity.updateBottomButtonIcons();
		}
	}
