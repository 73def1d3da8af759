package com.cyvotec.gwoneui.main

import android.view.View
import com.cyvotec.naonpasslib.fido.ui.NAPassDialog

internal class DismissDialogListener3(private val dialog: NAPassDialog, private val action: Runnable?) : View.OnClickListener {
    override fun onClick(v: View) {
        // The dialog closes first; with a null action the click only dismisses.
        dialog.dismiss()
        action?.run()
    }
}
