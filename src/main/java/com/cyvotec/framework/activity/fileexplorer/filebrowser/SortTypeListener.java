/*
 * Turns a sort-key choice from a popup into the activity's sortMode. It then reloads the
 * directory, refreshes the bottom icons and unhighlights the sort button.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import com.cyvotec.framework.activity.widget.popup.ActionPopup;
import com.cyvotec.gwoneui.R;

class SortTypeListener implements ActionPopup.OnModeSelectedListener {
    final NAFileExplorerActivity activity;


    SortTypeListener(final NAFileExplorerActivity activity) {
        this.activity = activity;
    }


    // toggles between the ascending and descending mode of the chosen sort key
    @Override
    public void onItemSelected(ActionPopup popup, int position, int id) {
        // Ids 1 to 4 each own a pair of modes (1/2, 3/4, 5/6, 7/8). Choosing a new key starts at
        // the pair's odd mode, and choosing the same key again flips within the pair. Example:
        // sortMode 3 with id 2 gives 4, and sortMode 6 with id 1 gives 1. An unknown id leaves
        // sortMode unchanged but still reloads.
        switch (id) {
            case 1:
                if (activity.sortMode < 1
                    || activity.sortMode > 2) {
                    activity.sortMode = 1;
                } else {
                    activity.sortMode = activity.sortMode % 2 != 0 ? 2
                        : 1;
                }
                break;
            case 2:
                if (activity.sortMode < 3
                    || activity.sortMode > 4) {
                    activity.sortMode = 3;
                } else {
                    // Testing for even here gives the same result as the odd test in the other
                    // cases.
                    activity.sortMode = activity.sortMode % 2 == 0 ? 3
                        : 4;
                }
                break;
            case 3:
                if (activity.sortMode < 5
                    || activity.sortMode > 6) {
                    activity.sortMode = 5;
                } else {
                    activity.sortMode = activity.sortMode % 2 != 0 ? 6
                        : 5;
                }
                break;
            case 4:
                if (activity.sortMode < 7
                    || activity.sortMode > 8) {
                    activity.sortMode = 7;
                } else {
                    activity.sortMode = activity.sortMode % 2 != 0 ? 8
                        : 7;
                }
                break;
        }
        activity.reloadDirectory();
        activity.updateBottomButtonIcons();
        activity.highlightBottomButton(R.id.btn_bottom_file_sort, false);
    }
}
