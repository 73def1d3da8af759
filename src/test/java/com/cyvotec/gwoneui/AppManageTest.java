/*
 * Drives the app-management settings list through the harness. Each test starts the app at the
 * login form and opens the list through the login settings. Rows are found by their SettingItem
 * tag rather than by position, because rows come and go with developer mode. Row taps go through
 * the ListView's item click, while taps on a row's inner views use a freshly bound view from the
 * adapter. Shared content is read back from the chooser intent the app started, and assertions
 * check stored properties, files, cookies, toasts and restarts.
 */
package com.cyvotec.gwoneui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotec.gwoneui.datastore.ConstDefine;
import com.cyvotec.gwoneui.datastore.NAProperties;
import com.cyvotec.gwoneui.setting.SettingItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** App management, opened from the login settings: cache, developer mode, the log and the push token. */
public class AppManageTest extends AppTest {
    /**
     * Two taps, each waiting up to 3 s for the next screen; the test fails if either screen never
     * shows.
     */
    private void openAppManage() {
        h.activity().findViewById(R.id.login_setting).performClick();
        assertTrue(h.idleUntil(() -> h.visible(R.id.login_setting_management_root), 3000));
        h.activity().findViewById(R.id.login_setting_management_root).performClick();
        assertTrue(h.idleUntil(() -> h.visible(R.id.setting_listview), 3000));
    }

    private ListView list() {
        return h.activity().findViewById(R.id.setting_listview);
    }

    /**
     * Linear search of the adapter by tag; -1 means the row is not in the list, and tests use that
     * to assert a row is hidden.
     */
    private int row(int tag) {
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            if (((SettingItem) list().getAdapter().getItem(i)).getTag() == tag) return i;
        }
        return -1;
    }

    /** A tap on the row itself. */
    private void tapRow(int tag) {
        int i = row(tag);
        // No row view is passed and the tag serves as the item id.
        list().performItemClick(null, i, tag);
    }

    /** A tap on one view of the row (its value, check box or text field), as the list binds it. */
    private View rowView(int tag, int viewId) {
        // getView binds a new view with nothing to recycle, so clicking it runs the listeners the
        // adapter attaches.
        return list().getAdapter().getView(row(tag), null, list()).findViewById(viewId);
    }

    private Intent sharedIntent() {
        // Takes the next started activity, so each call uses up one share; the app must wrap its
        // share intent in a chooser.
        Intent chooser = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void clearCacheRemovesFilesAndCookiesThenRestarts() throws Exception {
        h = AppHarness.startAtLogin();
        String url = "http://" + h.server.domain();
        // One file in each place the cache clear must empty: the cache dir, the download root and
        // the mobile image folder.
        File[] kept = {new File(h.app.getCacheDir(), "page.html"), new File(ConstDefine.getDownloadRoot(), "report.pdf"),
                new File(ConstDefine.INSTANCE.getMobileImagePath(), "login_logo.png")};
        for (File f : kept) {
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), "cached");
        }
        CookieManager.getInstance().setCookie(url, "JSESSIONID=old");
        openAppManage();
        tapRow(R.id.app_manage_setting_cashe);
        // Deletion runs only once the dialog's positive button is tapped, and the message must be
        // the saved-cache text.
        assertEquals(h.activity().getString(R.string.setting_delete_contents_database_saved_cash), h.answer());
        for (File f : kept) assertFalse(f.getPath(), f.exists());
        assertNull(CookieManager.getInstance().getCookie(url));
        // Throws unless the app restarted the main activity; the new activity must then land on
        // the login form.
        h.followRestart();
        assertTrue(h.idleUntil(() -> h.visible(R.id.LLLoginFormMain), 5000));
    }

    @Test
    public void tenQuickTapsTurnOnDeveloperModeAndItsLogSettings() throws InterruptedException {
        h = AppHarness.startAtLogin();
        openAppManage();
        // Five quick taps, which must count for nothing once the pause below has passed.
        for (int i = 0; i < 5; i++) tapRow(R.id.app_manage_setting_develop_mode_disable);
        Thread.sleep(600); // the app times the taps by the wall clock
        // A pause starts the count again: the first tap after it only resets, then ten quick ones are needed.
        for (int i = 0; i < 10; i++) tapRow(R.id.app_manage_setting_develop_mode_disable);
        // Still off after ten taps; the eleventh, next, switches it on.
        assertFalse(NAProperties.getShared().isDevMode());
        tapRow(R.id.app_manage_setting_develop_mode_disable);
        assertTrue(NAProperties.getShared().isDevMode());
        assertEquals("개발자모드가 활성화 되었습니다.", ShadowToast.getTextOfLatestToast());
        // The log rows stay out of the list while developer mode is on but log writing is off.
        assertEquals(-1, row(R.id.app_manage_setting_log_all));

        // The develop_mode row has taken the place of the disable row, and its check box turns log
        // writing on.
        rowView(R.id.app_manage_setting_develop_mode, R.id.item_setting_btn_checkbox).performClick();
        assertTrue(NAProperties.getShared().getLogWriteMode());
        ((EditText) rowView(R.id.app_manage_setting_file_prefix, R.id.item_setting_edittext)).setText("dev");
        // Text typed into the bound field is stored at once, with no save step.
        assertEquals("dev", NAProperties.getShared().getLogfilePrefixName());
        // Log kinds are bits of one mask: each box flips its bit; "all" sets every bit and hides the boxes.
        rowView(R.id.app_manage_setting_log_login, R.id.item_setting_btn_checkbox).performClick();
        rowView(R.id.app_manage_setting_log_push, R.id.item_setting_btn_checkbox).performClick();
        // Login and push are bits 2 and 4, so the mask reads 6.
        assertEquals(2 | 4, NAProperties.getShared().getLogWriteKind());
        rowView(R.id.app_manage_setting_log_all, R.id.item_setting_btn_checkbox).performClick();
        // 31 is 1+2+4+8+16, every kind; the single-kind rows then leave the list.
        assertEquals(31, NAProperties.getShared().getLogWriteKind());
        assertEquals(-1, row(R.id.app_manage_setting_log_login));
        // Unticking developer mode turns both off, and the row goes back to the hidden one.
        rowView(R.id.app_manage_setting_develop_mode, R.id.item_setting_btn_checkbox).performClick();
        assertFalse(NAProperties.getShared().isDevMode() || NAProperties.getShared().getLogWriteMode());
        assertTrue(row(R.id.app_manage_setting_develop_mode_disable) >= 0);
    }

    @Test
    public void logViewerSharesAndDeletesTheLogAndThePushTokenIsShared() throws Exception {
        // Set before the app starts, so the list opens with the log rows already shown.
        NAProperties.getShared().setDevMode(true);
        NAProperties.getShared().setLogWriteMode(true);
        NAProperties.getShared().setLogWriteKind(31);
        h = AppHarness.startAtLogin();
        openAppManage();
        // The log viewer opens from the log-show row's value view, not from a tap on the row.
        rowView(R.id.app_manage_setting_log_show, R.id.item_setting_value).performClick();
        assertTrue(h.idleUntil(() -> h.visible(R.id.tv_share_log_data), 3000));
        TextView log = h.activity().findViewById(R.id.tv_share_log_data);
        // The entry comes from the login-settings tap in openAppManage, written because log
        // writing and all kinds are on.
        assertTrue(log.getText().toString(), log.getText().toString().contains("loginSettingsButtonClick()"));

        h.activity().findViewById(R.id.bt_share_log_file).performClick();
        Uri attached = sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        // The file leaves as a content URI under the app's provider authority, which the harness
        // registered, and reading it back checks its content.
        assertEquals("com.cyvotec.gwoneui.provider", attached.getAuthority());
        try (InputStream in = h.app.getContentResolver().openInputStream(attached)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("loginSettingsButtonClick()"));
        }

        h.activity().findViewById(R.id.bt_share_log_file_delete).performClick();
        // Confirms the delete dialog; the viewer's text must then no longer hold the entry.
        h.answer();
        assertFalse(log.getText().toString().contains("loginSettingsButtonClick()"));

        rowView(R.id.app_manage_setting_token_share, R.id.item_setting_value).performClick();
        h.idle(100);
        // The token from the Firebase shadow must go out as plain text inside a chooser.
        assertEquals(ShadowFirebaseInstanceId.token, sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

        // Back leaves one screen at a time: the log viewer, app management, then the login settings.
        h.activity().onBackPressed();
        assertTrue(h.idleUntil(() -> !h.visible(R.id.tv_share_log_data) && h.visible(R.id.setting_listview), 2000));
        h.activity().onBackPressed();
        assertTrue(h.idleUntil(() -> !h.visible(R.id.setting_listview) && h.visible(R.id.login_setting_management_root), 2000));
        h.activity().onBackPressed();
        // The last back closes the login-settings screen itself, leaving the login form.
        assertTrue(h.idleUntil(() -> h.fragment("NALoginSettingView") == null && h.visible(R.id.LLLoginFormMain), 2000));
    }
}
