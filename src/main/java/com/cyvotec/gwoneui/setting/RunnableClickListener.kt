/*
 * Adapts a Runnable to a dialog click listener; a null runnable makes clicks do nothing.
 */
package com.cyvotec.gwoneui.setting

import android.content.DialogInterface

internal class RunnableClickListener(
    private val runnable: Runnable?
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        runnable?.run()
    }
}
