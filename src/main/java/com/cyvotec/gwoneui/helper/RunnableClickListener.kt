/*
 * Runs the given Runnable on click; a null Runnable only dismisses.
 */
package com.cyvotec.gwoneui.helper

import android.content.DialogInterface

internal class RunnableClickListener(private val run: Runnable?) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        run?.run()
    }
}
