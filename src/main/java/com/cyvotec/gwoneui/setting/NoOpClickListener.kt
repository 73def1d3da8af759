/*
 * A single shared dialog click listener whose onClick ignores the dialog and button and does
 * nothing.
 */
package com.cyvotec.gwoneui.setting

import android.content.DialogInterface

internal object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Empty
    }
}
