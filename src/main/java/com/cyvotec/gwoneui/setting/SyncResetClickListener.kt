/*
 * Dialog click listener that clears the view's password field, removes its sync accounts, then
 * refreshes the account state shown.
 */
package com.cyvotec.gwoneui.setting

import android.content.DialogInterface

internal class SyncResetClickListener(
    private val view: NACaldavCarddavSyncSettingView
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        view.passwordEdit.setText("")
        view.removeSyncAccounts()
        view.refreshAccountState()
    }
}
