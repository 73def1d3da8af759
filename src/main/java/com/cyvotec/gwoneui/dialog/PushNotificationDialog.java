/*
 * Shows a push message as an alert and keeps at most one such alert open through a static
 * reference that each new instance dismisses and replaces. The message text and icon are chosen by
 * push type. OK cancels the system notification for signature pushes and opens any attached URL,
 * and a Cancel button appears only when a URL is present. No fragment listener is used.
 */
package com.cyvotec.gwoneui.dialog;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;

import com.cyvotec.gwoneui.R;
import com.cyvotec.gwoneui.components.BaseFragment;
import com.cyvotec.gwoneui.helper.LogKt;
import com.cyvotec.gwoneui.main.NAMainViewManager;
import com.cyvotec.gwoneui.push.NACustomDataInfo;
import com.cyvotec.gwoneui.push.NAFcmPushData;

import java.util.HashMap;

public class PushNotificationDialog extends ListenableDialog {

    /**
     * Shared across instances; holds the alert currently shown so the next push can close it.
     */
    static AlertDialog currentDialog = null;

    // 푸시 데이터로 알림창을 표시한다.
    public PushNotificationDialog(Context context, BaseFragment fragment, NAFcmPushData pushData) {
        super(context, null);

        try {
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
        }
        catch (Exception e) {

        }
        finally {
            // Cleared even when dismiss throws, so the old alert is not tried again later.
            currentDialog = null;
        }

        final NACustomDataInfo customData = pushData.getCustomData();

        // The notification id is the hash of the message id, and OK cancels the notification with
        // this id.
        final int notiId = pushData.getGcmMessageId().hashCode();

        Resources res = getContext().getResources();

        try {
            final String webURL = customData.getUrl();
            String title = customData.getTitle();
            String message = customData.getBody();
            final String pushType = customData.getPushType();
            // Name and position joined by one space, then inserted into the type-specific message
            // format.
            String senderName = customData.getSenderName() + " " + customData.getSenderPosition();
            int iconResId = R.drawable.icon_push_not;
            // NOT, EML and SIG replace the body with a formatted sender line, and EML and SIG also
            // set their own icon; any other type keeps the body and the default icon.
            if (pushType.equals("NOT")) {
                message = String.format(res.getString(R.string.msg_noti_title), senderName);
            } else if (pushType.equals("EML")) {
                iconResId = R.drawable.icon_push_mail;
                message = String.format(res.getString(R.string.msg_noti_email_title), senderName);
            } else if (pushType.equals("SIG")) {
                iconResId = R.drawable.icon_push_signature;
                message = String.format(res.getString(R.string.msg_noti_signature_title), senderName);
            }

            AlertDialog.Builder builder = new ThemedAlertBuilder(getContext());
            builder.setIcon(iconResId);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(res.getString(R.string.Ok), (dialog, which) -> {
                if (pushType.equals("SIG")) {
                    NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(notiId);
                }
                // An empty URL means there is nothing to open.
                if (!webURL.equals("")) {
                    NAMainViewManager.openWebBrowserView(webURL, "", new HashMap<>());
                }
            });

            if (!webURL.equals("")) {
                builder.setNegativeButton(res.getString(R.string.Cancel), null);
            }
            currentDialog = builder.create();
            currentDialog.show();

        } catch (Exception e) {

            // A null field or other failure while building is logged instead of thrown, and the
            // alert is then not shown.
            LogKt.writeLog(31, e.toString());

        }
    }

}
