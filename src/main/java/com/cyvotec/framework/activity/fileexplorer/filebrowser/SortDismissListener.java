/*
 * When the ActionPopup it listens to is dismissed, logs that and turns off the highlight on the
 * activity's file-sort bottom button.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import android.util.Log;

import com.cyvotec.framework.activity.widget.popup.ActionPopup;
import com.cyvotec.gwoneui.R;

class SortDismissListener implements ActionPopup.PopupDismissListener {
    final NAFileExplorerActivity activity;

    SortDismissListener(final NAFileExplorerActivity activity) {
        this.activity = activity;
    }


    @Override public void onDismiss() {
        Log.d("NAFileExplorerActivity", "setOnDismissListener !!");
        activity.highlightBottomButton(R.id.btn_bottom_file_sort, false);
    }
}
