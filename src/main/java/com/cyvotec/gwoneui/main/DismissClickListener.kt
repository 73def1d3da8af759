/*
 * Click listener that only dismisses the given NAPassDialog; the clicked view is ignored.
 */
package com.cyvotec.gwoneui.main

import android.view.View
import com.cyvotec.naonpasslib.fido.ui.NAPassDialog

/**
 * DismissClickListener - dialog dismiss용 click 리스너
 */
internal class DismissClickListener(
        private val dialog: NAPassDialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
