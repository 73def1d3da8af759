/*
 * Feeds FCM data messages straight into NAFirebaseMessagingService and checks what the app does
 * with them. With the process reported as backgrounded, the app posts notifications with their
 * groups and channel, a badge broadcast and a wake lock; with the app in front, it shows a dialog.
 * The class also checks the device's registration on the harness server after login and after
 * onNewToken. It checks the push settings list, which reads and writes that registration. receive,
 * push, toBackground and notification are static so that LogoutTest can reuse them.
 */
package com.cyvotec.gwoneui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.service.notification.StatusBarNotification;
import android.widget.ListView;
import android.widget.Switch;

import com.cyvotec.gwoneui.components.BaseFragment;
import com.cyvotec.gwoneui.datastore.NAProperties;
import com.cyvotec.gwoneui.push.NAFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/** Receiving pushes, registering the device with the push server, and the push settings screen. */
public class PushTest extends AppTest {
    /**
     * Group keys expected from getGroup() on mail and note notifications.
     */
    private static final String EMAIL_GROUP = "com.cyvotec.gwoneui.KEY_EMAIL";
    private static final String NOTE_GROUP = "com.cyvotec.gwoneui.KEY_NOTE";

    @After
    public void resetToken() {
        // ShadowFirebaseInstanceId keeps static state, and one test overwrites its token;
        // resetting it here keeps that state from reaching the next test.
        ShadowFirebaseInstanceId.reset();
    }

    /** What Firebase does with a data message: hands it to the app's messaging service. */
    static void receive(String messageId, String customData) {
        // Robolectric builds a real service instance, so onMessageReceived runs in the app's
        // context without any Firebase delivery.
        NAFirebaseMessagingService service = Robolectric.setupService(NAFirebaseMessagingService.class);
        // The whole payload travels as one customData string; the message id matters because mail
        // and note notifications are looked up by its hashCode.
        service.onMessageReceived(new RemoteMessage.Builder("100000000000@fcm.googleapis.com")
                .setMessageId(messageId).addData("customData", customData).build());
    }

    /** A push as the groupware sends it; a FAU push carries the PC sign-in to approve (the server's fido_auth_body). */
    static String push(String type, String title, String url, JsonObject fidoAuthBody) {
        // fido_auth_body is embedded as a JSON string, not an object: JsonPrimitive quotes and
        // escapes the serialized body. A null body leaves the key out.
        String fido = fidoAuthBody == null ? "" : ",\"fido_auth_body\":" + new JsonPrimitive(fidoAuthBody.toString());
        // The other fields are concatenated unescaped, so type, title and url must contain no
        // double quotes. The badge of 3 is what the badge broadcast later carries.
        return "{\"push_mode\":\"FCM\",\"push_type\":\"" + type + "\",\"sender_name\":\"Lee\",\"sender_position\":\"Manager\","
                + "\"sender_empid\":\"E1002\",\"url\":\"" + url + "\",\"silentmsg_yn\":\"N\"" + fido
                + ",\"notification\":{\"title\":\"" + title + "\",\"body\":\"Body of " + title + "\",\"badge\":3}}";
    }

    /** The app's process as the system reports it once the user has left the app. */
    static void toBackground(Context app) {
        // Tests that call this get notifications for their pushes, while pushWhileAppOpen, which
        // does not call it, gets a dialog instead.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[] {app.getPackageName()});
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(p));
    }

    static StatusBarNotification notification(Context app, int id) {
        // Scans the active notifications for the id and returns null when none matches, which lets
        // callers assert that one was never posted or was cancelled.
        for (StatusBarNotification n : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            if (n.getId() == id) return n;
        }
        return null;
    }

    /** The URL the browser screen loaded, once it shows. */
    private String browserUrl() {
        // Tab 0 holds the browser page opened from a push; a second push opened from a dialog
        // lands in tab 1.
        return AppHarness.web(h.tab(0)).getLastLoadedUrl();
    }

    @Test
    public void pushWhileAwayShowsNotificationsAndTapOpensItsPage() {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        toBackground(h.app);
        receive("m1", push("EML", "New mail", "/moblmain/moeml/emlView?id=1", null));
        h.idle(300);
        receive("m2", push("NOT", "New note", "/moblmain/monot/notView?id=2", null));
        receive("m3", push("SIG", "Sign please", "/moblmain/sign/signView?id=3", null));
        receive("m4", push("FAU", "PC login", "", h.server.fido.pcSignIn("kim")));
        h.idle(300);

        // Mail and note notifications use their message id's hashCode as id, so each push keeps
        // its own entry.
        StatusBarNotification mail = notification(h.app, "m1".hashCode());
        assertEquals("New mail", mail.getNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("com.cyvotec.gwoneui.channel.GROUPWARE_NOTI", mail.getNotification().getChannelId());
        assertEquals(EMAIL_GROUP, mail.getNotification().getGroup());
        assertEquals(NOTE_GROUP, notification(h.app, "m2".hashCode()).getNotification().getGroup());
        // The signature and FAU pushes are found under the fixed ids 200 and 4000, not under
        // hashCodes.
        assertEquals("Sign please", notification(h.app, 200).getNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("com.cyvotec.gwoneui.KEY_BIO", notification(h.app, 4000).getNotification().getGroup());
        // Ids 10000 and 20000 hold summary notifications: the first's sub-text mentions Mail, and
        // the second sits in the note group.
        assertTrue(notification(h.app, 10000).getNotification().extras.getString(Notification.EXTRA_SUB_TEXT).contains("Mail"));
        assertEquals(NOTE_GROUP, notification(h.app, 20000).getNotification().getGroup());
        // Index 0 is the first broadcast sent; the default of -1 makes a missing badge_count extra
        // fail the check against 3.
        Intent badge = shadowOf(h.app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(3, badge.getIntExtra("badge_count", -1));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The user taps the signature notification: the system starts the (singleTask) app with its intent.
        Intent tap = shadowOf(notification(h.app, 200).getNotification().contentIntent).getSavedIntent();
        h.controller.newIntent(tap);
        assertEquals("http://" + h.server.domain() + "/ekp/moblmain/sign/signView?id=3", browserUrl());
    }

    @Test
    public void pushWhileAppOpenShowsADialogThatOpensItsPage() {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        // The host's part: the notification sound the ringtone plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(h.app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // An approval push also posts the first notes summary, whose tap opens the notes list; the dialog opens the document.
        receive("m4", push("SIG", "Sign please", "/moblmain/sign/signView?docId=S-113", null));
        // The result is not asserted; if no dialog appears, the findViewById call below fails
        // instead.
        h.idleUntil(() -> h.dialog() != null, 2000);
        assertEquals(NOTE_GROUP, notification(h.app, 20000).getNotification().getGroup());
        // android.R.id.button1 is the dialog's positive button.
        h.dialog().findViewById(android.R.id.button1).performClick();
        assertEquals("http://" + h.server.domain() + "/ekp/moblmain/sign/signView?docId=S-113", browserUrl());
        receive("m5", push("NOT", "New note", "/moblmain/monot/notView?id=5", null));
        h.idleUntil(() -> h.dialog() != null, 2000);
        String text = h.screenText();
        assertTrue(text, text.contains("New note") && text.contains("A notice from Lee Manager"));
        // With the app in front, the note push is not posted under its hashCode id.
        assertNull(notification(h.app, "m5".hashCode()));
        h.dialog().findViewById(android.R.id.button1).performClick();
        // The open browser shows it as its second page.
        assertEquals("http://" + h.server.domain() + "/ekp/moblmain/monot/notView?id=5", AppHarness.web(h.tab(1)).getLastLoadedUrl());
    }

    @Test
    public void deviceRegistersAfterLoginAndAgainOnNewToken() {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        String first = ShadowFirebaseInstanceId.FIRST_TOKEN;
        assertTrue(h.idleUntil(() -> h.server.pushRegistration("E1001", first) != null, 5000));
        JsonObject reg = h.server.pushRegistration("E1001", first);
        assertEquals("USE", reg.get("deviceStatus").getAsString());
        // This account starts with noticeKind 7; the settings test reads 6 after switching mail
        // off.
        assertEquals(7, reg.get("noticeKind").getAsInt());

        // The shadow's token is changed before onNewToken so that any later lookup of the current
        // token agrees with the value passed in.
        ShadowFirebaseInstanceId.token = "fcm-token-0002";
        Robolectric.setupService(NAFirebaseMessagingService.class).onNewToken("fcm-token-0002");
        assertTrue(h.idleUntil(() -> h.server.pushRegistration("E1001", "fcm-token-0002") != null, 5000));
    }

    /** The switch of the row with this id on the settings screen with this tag, once it shows (else null). */
    static Switch row(AppHarness h, String viewTag, int id) {
        // A one-element array lets the lambda store its result, since a captured local must be
        // effectively final.
        Switch[] found = new Switch[1];
        h.idleUntil(() -> {
            BaseFragment f = h.fragment(viewTag);
            // The fragment or its view may not exist yet; a null list skips the loop and idleUntil
            // polls again.
            ListView list = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.setting_listview);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                Switch s = list.getChildAt(i).findViewById(R.id.item_setting_switch);
                // Rows are matched by tag, which holds the row's resource id as an Integer; if
                // several switches match, the last one wins.
                if (s != null && Integer.valueOf(id).equals(s.getTag())) found[0] = s;
            }
            return found[0] != null;
        }, 3000);
        // If nothing matched before the bound of 3000, found[0] is still null and callers get
        // null.
        return found[0];
    }

    static int rows(AppHarness h, String viewTag) {
        // Counts the ListView's child views, which are the rows laid out, not the adapter's items.
        return ((ListView) h.fragment(viewTag).getView().findViewById(R.id.setting_listview)).getChildCount();
    }

    @Test
    public void pushSettingsLoadFromAndSaveToServer() {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        String token = ShadowFirebaseInstanceId.FIRST_TOKEN;
        // The settings screen shows the registration's values, so the test waits for that
        // registration first.
        h.idleUntil(() -> h.server.pushRegistration("E1001", token) != null, 5000);
        h.openSetting("push", "NAPushSettingView");
        assertTrue(row(h, "NAPushSettingView", R.id.push_setting_bio).isChecked());
        // Five rows show here, three after the module mask becomes 3, and one after the all switch
        // is turned off.
        assertEquals(5, rows(h, "NAPushSettingView"));
        row(h, "NAPushSettingView", R.id.push_setting_mail).performClick();
        // Turning mail off is written to the server, where noticeKind drops from 7 to 6.
        assertTrue(h.idleUntil(() -> h.server.pushRegistration("E1001", token).get("noticeKind").getAsInt() == 6, 3000));
        h.idle(300);

        // The administrator turns the bio module off (mask 3): the screen shows mail (off) and notes (on) only.
        h.server.setModuleKind("C100", 3);
        // Closing and reopening the screen makes it load the module setting changed on the server.
        h.activity().onBackPressed();
        h.idleUntil(() -> h.fragment("NAPushSettingView") == null, 2000);
        h.openSetting("push", "NAPushSettingView");
        assertTrue(h.idleUntil(() -> rows(h, "NAPushSettingView") == 3, 3000));
        assertFalse(row(h, "NAPushSettingView", R.id.push_setting_mail).isChecked());
        assertTrue(row(h, "NAPushSettingView", R.id.push_setting_note).isChecked());
        // After reopening, with mail off and notes on, the stored noticeKind reads 2.
        assertEquals(2, NAProperties.getShared().getNoticeKind());

        // The all switch sets the server registration to STOP, shrinks the list to one row and
        // clears the push-enable flag.
        row(h, "NAPushSettingView", R.id.push_setting_all).performClick();
        assertTrue(h.idleUntil(() -> "STOP".equals(h.server.pushRegistration("E1001", token).get("deviceStatus").getAsString()), 3000));
        assertTrue(h.idleUntil(() -> rows(h, "NAPushSettingView") == 1, 2000));
        assertFalse(NAProperties.getShared().getPushEnable());
    }
}
