/*
 * Dialog button listener that runs the given Runnable whatever button is pressed, or does nothing
 * if it is null.
 */
package com.cyvotec.gwoneui.components

import android.content.DialogInterface

internal class RunnableClickListener constructor(private val action: Runnable?) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (action != null) {
            action.run()
        }
    }
}
