/*
 * Click listener that dismisses the dialog and then runs the optional action; with a null action
 * it only dismisses.
 */
package com.cyvotec.gwoneui.main

import android.view.View
import com.cyvotec.naonpasslib.fido.ui.NAPassDialog

/**
 * DismissAndRunClickListener - dialog dismiss + Runnable 실행
 */
internal class DismissAndRunClickListener(
        private val dialog: NAPassDialog,
        private val action: Runnable?
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        action?.run()
    }
}
