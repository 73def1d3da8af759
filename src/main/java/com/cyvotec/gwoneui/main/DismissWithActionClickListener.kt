package com.cyvotec.gwoneui.main

import android.view.View
import com.cyvotec.naonpasslib.fido.ui.NAPassDialog

/**
 * DismissWithActionClickListener - dialog dismiss + action 실행
 */
internal class DismissWithActionClickListener(
        private val dialog: NAPassDialog,
        private val action: Runnable?
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Same order as DismissAndRunClickListener: dismiss first, then run the optional action.
        dialog.dismiss()
        action?.run()
    }
}
