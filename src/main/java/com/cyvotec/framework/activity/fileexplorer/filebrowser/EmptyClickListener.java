/*
 * A dialog click listener whose onClick does nothing; its constructor ignores the activity it is
 * given.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import android.content.DialogInterface;

class EmptyClickListener implements DialogInterface.OnClickListener {
    EmptyClickListener(NAFileExplorerActivity activity) {
    }


    @Override public void onClick(DialogInterface dialog, int which) {
    }
}
