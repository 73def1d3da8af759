/*
 * Applies a popup choice as the activity's type filter. The item id becomes typeFilter, the
 * directory is reloaded, the type-search button is unhighlighted and the bottom icons are
 * refreshed.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import com.cyvotec.framework.activity.widget.popup.ActionPopup;
import com.cyvotec.gwoneui.R;

class SearchSettingListener implements ActionPopup.OnModeSelectedListener {
    final NAFileExplorerActivity activity;


    SearchSettingListener(final NAFileExplorerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(ActionPopup popup, int position, int id) {
        activity.typeFilter = id;
        activity.reloadDirectory();
        activity.highlightBottomButton(R.id.btn_bottom_type_search, false);
        activity.updateBottomButtonIcons();
    }
}
