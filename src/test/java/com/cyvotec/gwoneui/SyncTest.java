/*
 * Tests the sync settings screen that a groupware page opens, with SyncHost acting as the system's
 * sync manager. signIn opens the screen, fills in host, user and password, taps login and waits
 * for account mode. The tests then have SyncHost start and finish the syncs the screen requests
 * through ContentResolver, and check the stored rows with count. Each test starts logged in with
 * AppHarness.startLoggedIn and builds its SyncHost before signIn, so the host's account listener
 * is in place when the screen adds the account.
 */
package com.cyvotec.gwoneui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotec.gwoneui.components.CEditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the sync settings screen, opened as a groupware page opens it, and its sync settings list. */
public class SyncTest extends AppTest {
    /** Opens the screen as a groupware page does and signs in there as kim (the account SyncHost.KIM); the screen. */
    static View signIn(AppHarness h) throws java.io.IOException {
        // The "sync" setting opens NASyncView; requireView throws if that fragment has no view
        // yet.
        View v = h.openSetting("sync", "NASyncView").requireView();
        type(v, R.id.edit_host_domain_include, h.server.listenOnDefaultPort());
        type(v, R.id.edit_user_name_include, "kim");
        type(v, R.id.edit_user_password_include, "kim1234!");
        v.findViewById(R.id.btn_login).performClick();
        // Account mode showing is the sign-in's success sign; idleUntil keeps the main looper
        // running for up to 10 s so the login answer gets handled.
        assertTrue(h.idleUntil(() -> v.findViewById(R.id.ll_account_mode).isShown(), 10_000));
        return v;
    }

    /**
     * Each field is an include that wraps a CEditText with id item_setting_edittext; setText
     * writes it directly, with no key events.
     */
    private static void type(View screen, int include, String text) {
        ((CEditText) screen.findViewById(include).findViewById(R.id.item_setting_edittext)).setText(text);
    }

    /**
     * Counts the rows that match selection and args; try-with-resources closes the cursor after
     * the count is taken.
     */
    static int count(AppHarness h, Uri uri, String selection, String... args) {
        try (Cursor c = h.app.getContentResolver().query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void signInShowSyncNowAndDeleteTheAccount() throws Exception {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        // Built before signIn so its OnAccountsUpdatedListener sees the account that the screen
        // adds.
        SyncHost sync = new SyncHost(h);
        String host = h.server.listenOnDefaultPort();
        View v = signIn(h);

        Account account = SyncHost.KIM;
        AccountManager am = AccountManager.get(h.app);
        assertEquals(host, am.getUserData(account, "url"));
        assertEquals("kim@hanbit.example", ((TextView) v.findViewById(R.id.txt_host_domain_include)
                .findViewById(R.id.item_setting_edittext)).getText().toString());

        // "sync now": contacts first, the live status while it runs, then the calendar
        v.findViewById(R.id.btn_sync_now).performClick();
        assertEquals(h.app.getString(R.string.davserver_sync_info_msg), ShadowToast.getTextOfLatestToast());
        TextView status = v.findViewById(R.id.txt_status);
        // While this monitor is held the server's answers wait, so the status text can be checked
        // mid-sync. runRequested comes after the block because with the lock still held the syncs
        // could not finish, and it would fail after 60 s.
        synchronized (h.server) { // the server waits, so the sync stays at its start
            assertTrue(sync.startRequested());
            assertTrue(h.idleUntil(() -> v.findViewById(R.id.ll_status_main).isShown()
                    && status.getText().toString().equals(h.app.getString(R.string.davserver_syncing_contacts)), 5_000));
        }
        sync.runRequested();
        // One SyncResult per adapter run: contacts, then the calendar.
        assertEquals(2, sync.results.size());
        assertTrue(!v.findViewById(R.id.ll_status_main).isShown());
        // Both the contacts and the calendar tables use the account_name column, so one selection
        // serves all four counts.
        String mine = ContactsContract.RawContacts.ACCOUNT_NAME + "=?";
        assertEquals(3, count(h, ContactsContract.RawContacts.CONTENT_URI, mine, account.name));
        assertEquals(1, count(h, ContactsContract.Groups.CONTENT_URI, mine, account.name));
        assertEquals(2, count(h, CalendarContract.Calendars.CONTENT_URI, mine, account.name));
        assertEquals(1, count(h, CalendarContract.Events.CONTENT_URI, "title=?", "Weekly sales meeting"));

        // delete the account
        v.findViewById(R.id.btn_delete).performClick();
        h.tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, am.getAccountsByType(account.type).length);
        assertTrue(v.findViewById(R.id.ll_login_mode).isShown());
    }

    @Test
    public void aRefusedPasswordLeavesLocalDataAndTellsTheUser() throws Exception {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        SyncHost sync = new SyncHost(h);
        View v = signIn(h);
        Account account = SyncHost.KIM;
        sync.syncNow(v);
        // Only the password stored on the device changes, so the next requests are refused with
        // 401.
        AccountManager.get(h.app).setPassword(account, "kim0000!"); // changed on the groupware since: 401

        // Both the user's "sync now" and a sync the system starts fail. The counts below still
        // match the first sync's data, so the failure deletes nothing.
        sync.syncNow(v);
        sync.sync(account, CalendarContract.AUTHORITY);

        assertEquals(h.app.getString(R.string.davserver_sync_error_content), ShadowToast.getTextOfLatestToast());
        assertTrue(!v.findViewById(R.id.ll_status_main).isShown());
        String mine = ContactsContract.RawContacts.ACCOUNT_NAME + "=?";
        assertEquals(3, count(h, ContactsContract.RawContacts.CONTENT_URI, mine, account.name));
        assertEquals(2, count(h, CalendarContract.Calendars.CONTENT_URI, mine, account.name));
        assertEquals(1, count(h, CalendarContract.Events.CONTENT_URI, "title=?", "Weekly sales meeting"));
    }

    @Test
    public void syncSettingsPeriodsDaysBackAndWifiOnly() throws Exception {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        new SyncHost(h);
        View screen = signIn(h);
        Account account = SyncHost.KIM;
        screen.findViewById(R.id.btn_top_right).performClick();
        // Waits up to 5 s for NASyncSettingView to be added and visible before its list is read.
        h.idleUntil(() -> h.fragment("NASyncSettingView") != null && h.fragment("NASyncSettingView").isVisible(), 5_000);
        ListView list = h.fragment("NASyncSettingView").requireView().findViewById(R.id.setting_listview);
        h.idle(200);
        String[] times = h.app.getResources().getStringArray(R.array.davserver_sync_time_title);
        assertTrue(h.screenText().contains(times[0]));

        // Rows are found by tag: 1 is the contacts period, 4 days back, 5 Wi-Fi only. Choosing
        // item 2 gives times[2] and a periodic sync of 3600 s.
        list.findViewWithTag(1).performClick(); // contacts: every hour
        shadowOf((AlertDialog) h.dialog()).clickOnItem(2);
        h.idle(200);
        assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
        assertEquals(3600L, ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY).get(0).period);
        assertTrue(h.screenText().contains(times[2]));

        // "30" is stored as beforeSyncDay. "99999999999" is larger than Integer.MAX_VALUE
        // (2147483647), so the assert after it still reads "30".
        for (String entry : new String[] {"30", "99999999999"}) { // days back: 30; a number too long for an int keeps them
            list.findViewWithTag(4).performClick();
            AlertDialog days = (AlertDialog) h.dialog();
            ((EditText) shadowOf(days).getView()).setText(entry);
            days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            h.idle(200);
            assertEquals("30", AccountManager.get(h.app).getUserData(account, "beforeSyncDay"));
        }

        list.findViewWithTag(5).performClick(); // Wi-Fi only
        h.idle(200);
        assertEquals("1", AccountManager.get(h.app).getUserData(account, "adr_wifi"));
        assertEquals("1", AccountManager.get(h.app).getUserData(account, "cal_wifi"));
        h.fragment("NASyncSettingView").requireView().findViewById(R.id.btn_top_left).performClick();
        h.idle(300);
        // With Wi-Fi only set and no Wi-Fi, the tap shows the Wi-Fi toast and requests nothing, so
        // syncRequests stays 0.
        screen.findViewById(R.id.btn_sync_now).performClick(); // on mobile data
        assertEquals(h.app.getString(R.string.davserver_request_wifi_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY, true).syncRequests);
    }
}
