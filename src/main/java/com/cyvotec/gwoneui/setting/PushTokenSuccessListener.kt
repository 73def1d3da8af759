/*
 * Shares the Firebase instance-ID push token as plain text. When the token lookup succeeds,
 * onSuccess wraps the token in a SEND intent and starts a system chooser through the owning
 * settings fragment.
 */
package com.cyvotec.gwoneui.setting

import android.content.Intent
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.InstanceIdResult

class PushTokenSuccessListener internal constructor(private val owner: AppManageSettingFragment) : OnSuccessListener<InstanceIdResult> {

    override fun onSuccess(result: InstanceIdResult) {
        val token = result.token
        val sharingIntent: Intent = Intent("android.intent.action.SEND")
        sharingIntent.setType("text/*")
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "push token")
        sharingIntent.putExtra(Intent.EXTRA_TEXT, token.toString());
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // A null chooser title leaves the system's default heading.
        owner.startActivity(Intent.createChooser(sharingIntent, null))
    }

}
