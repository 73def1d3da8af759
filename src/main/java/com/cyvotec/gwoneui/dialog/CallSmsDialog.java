/*
 * Builds and shows, within the constructor itself, a single-choice dialog titled with a phone
 * number that offers to call it or text it. A static reference ensures each new instance first
 * dismisses the previous one if it is still showing. A permission check can stop construction
 * before anything is shown.
 */
package com.cyvotec.gwoneui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.cyvotec.gwoneui.R;
import com.cyvotec.gwoneui.helper.PermissionsKt;
import com.cyvotec.gwoneui.datastore.NADataStore;

public class CallSmsDialog extends ThemedAlertBuilder
{
    /**
     * Shared by every instance, so at most one dialog from this class is tracked as showing.
     */
    private static AlertDialog activeDialog = null;

    Activity activity;
    int checkedItem = 0;

    public CallSmsDialog(Context context, String phoneNumber) {
        super(context);

        // Any error while dismissing is ignored; finally always clears the reference so a stale
        // dialog is not reused.
        if(activeDialog != null && activeDialog.isShowing()) {
            try {
                activeDialog.dismiss();
            } catch (Exception e) {
            } finally {
                activeDialog = null;
            }
        }

        // The context must be an Activity, or this cast throws.
        this.activity = (Activity) context;
        NADataStore.setLocale(activity.getBaseContext());

        // When the permission helper returns false, no dialog is built and activeDialog stays
        // null.
        if (!PermissionsKt.requestCallPermission(activity)) {
            return;
        }

        String[] value = {activity.getString(R.string.user_info_action_call_hand_phone), activity.getString(R.string.user_info_action_send_sms)};

        setTitle(phoneNumber);
        setIcon(R.drawable.pop_confirm);
        // The index "which" follows the array order: 0 calls and 1 opens SMS. checkedItem 0
        // pre-selects the call row. The dialog is dismissed before the number is checked.
        setSingleChoiceItems(value, checkedItem, (dialog, which) -> {
            dialog.dismiss();

            if (phoneNumber == null || phoneNumber.equals("")){
                Toast.makeText(activity, activity.getString(R.string.user_info_toast_no_number), Toast.LENGTH_SHORT).show();
                return;
            }

            switch (which){
                case 0:
                    // ACTION_CALL places the call directly rather than only opening the dialer.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                    activity.startActivity(intent);
                    break;
                case 1:
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + phoneNumber));
                    activity.startActivity(smsIntent);
                    break;
            }
        });

        setNegativeButton(activity.getString(R.string.Close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        setOnCancelListener(dialog -> {

        });

        // Keeps the shown dialog so the next instance can dismiss it.
        activeDialog = create();
        activeDialog.show();
    }
}
