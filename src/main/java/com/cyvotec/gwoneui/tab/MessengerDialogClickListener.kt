/*
 * Handles the Yes button of the messenger confirm dialog. It opens the messenger through its URL
 * scheme when an activity resolves that intent, and otherwise passes the messenger package to
 * AppLauncher.
 */
package com.cyvotec.gwoneui.tab

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.helper.AppLauncher

class MessengerDialogClickListener(
    private val owner: MainTabFragment
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("${ConstDefine.URL_SCHEME_NAONTALK}://")
        ).apply {
            // NEW_TASK lets the messenger start as a separate task from the viewController used to
            // launch it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // 메신저 설치 여부에 따른 처리 (설치 : 메신저 실행, 미설치 : 마켓 열기)
        if(intent.resolveActivity(owner.viewController.packageManager) != null) {
            owner.viewController.startActivity(intent)
        } else {
            AppLauncher.launchApp(owner.viewController, ConstDefine.Package.naonTalk)
        }
    }
}
