/*
 * Drives the login settings fragment from the login form: it edits the server address, switches
 * between the http and https radio rows, picks a language from its dialog, taps save and then
 * follows the app's restart. After the restart it checks the stored properties and the next login.
 * Each test builds its own harness in h. The first test also starts a second GroupwareServer (port
 * argument 0) and keeps it in other, so the After method stops it even when an assertion fails.
 */
package com.cyvotec.gwoneui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvotec.gwoneui.datastore.NAProperties;

import org.junit.After;
import org.junit.Test;

import java.nio.file.Path;

import stubs.server.GroupwareServer;

/** The login settings screen: server address, http/https with its port, the language list, save and restart. */
public class LoginSettingTest extends AppTest {
    /**
     * Only the first test assigns this, so it stays null elsewhere, which stopOther checks before
     * calling stop.
     */
    private GroupwareServer other;

    @After
    public void stopOther() {
        if (other != null) other.stop();
    }

    /** Opens the login settings from the gear of the login form. */
    private View openSettings() {
        h.activity().findViewById(R.id.login_setting).performClick();
        // The fragment is added asynchronously after the gear click, so this polls for it with a
        // bound of 3000 instead of assuming it exists.
        assertTrue(h.idleUntil(() -> h.fragment("NALoginSettingView") != null, 3000));
        // Lets pending work settle after the fragment appears, before its view is handed to the
        // caller.
        h.idle(300);
        return h.fragment("NALoginSettingView").getView();
    }

    /**
     * Settings rows reuse one inner layout, so ids such as clearable_edit or btn_radio repeat
     * across rows; looking up the include first picks the intended row.
     */
    private static TextView in(View root, int include, int id) {
        return root.findViewById(include).findViewById(id);
    }

    @Test
    public void savingAnotherServerAndLanguageRestartsOnThatServer() throws Exception {
        h = AppHarness.startAtLogin();
        other = GroupwareServer.start(0, Path.of("stubs/server/data"));
        View root = openSettings();
        EditText address = (EditText) in(root, R.id.login_setting_address_include, R.id.clearable_edit);
        TextView language = in(root, R.id.login_setting_languege_include, R.id.item_setting_value);
        // Emptied, the field clears the language; the new server's list brings back the stored one.
        address.setText("");
        // Emptying the address empties the language at once, with no idling in between.
        assertEquals("", language.getText().toString());
        address.setText(other.domain());
        // Typing the second server's domain makes its language list load; the stored English
        // returns once that list arrives.
        assertTrue(h.idleUntil(() -> "English".contentEquals(language.getText()), 5000));
        root.findViewById(R.id.login_setting_languege_root).performClick();
        // Item 0 of the language dialog is Korean, as the next assertion shows.
        shadowOf((AlertDialog) h.dialog()).clickOnItem(0);
        assertEquals("한국어", language.getText().toString());

        // h.answer returns the confirmation text and dismisses it, and followRestart brings the
        // app up again with the saved domain and language.
        root.findViewById(R.id.btn_top_right_text).performClick();
        assertEquals(h.activity().getString(R.string.login_info_setting_save_info), h.answer());
        h.followRestart();
        assertEquals(other.domain(), NAProperties.getShared().getGwDomain());
        assertEquals("ko", NAProperties.getShared().getCurrLanguage().getCode());
        // The login form is in Korean now.
        assertEquals("로그인\n", h.screenText(h.activity().findViewById(R.id.login_btn)));
        h.login("kim", "kim1234!");
        assertTrue(h.idleUntil(() -> h.fragment("NAMainTabView") != null, 10000));
        // Each server's session count proves the login went to the new domain and not to h.server.
        assertEquals(1, other.sessionCount("kim"));
        assertEquals(0, h.server.sessionCount("kim"));
    }

    @Test
    public void httpsNeedsAnAnsweringServerAndAPortUpTo65535() {
        h = AppHarness.startAtLogin();
        View root = openSettings();
        TextView language = in(root, R.id.login_setting_languege_include, R.id.item_setting_value);
        EditText port = (EditText) in(root, R.id.login_setting_port_include, R.id.edittext);
        // The port field stays hidden while http is selected.
        assertFalse(port.isShown());
        // The port row's radio selects https and reveals the port field.
        in(root, R.id.login_setting_port_include, R.id.btn_radio).performClick();
        assertTrue(port.isShown());
        // The stand-in speaks plain http only: the language list over https fails and the address can't be saved.
        assertTrue(h.idleUntil(() -> language.getText().length() == 0, 5000));
        root.findViewById(R.id.btn_top_right_text).performClick();
        assertEquals(h.activity().getString(R.string.login_info_setting_save_input_error), h.answer());
        // 70000 exceeds 65535, so the field falls back to 443 rather than keeping the typed value.
        port.setText("70000");
        assertEquals("443", port.getText().toString());

        // The connect row's radio returns to http: the port hides, the language list loads again,
        // and saving then goes through.
        in(root, R.id.login_setting_connect_include, R.id.btn_radio).performClick();
        assertFalse(port.isShown());
        assertTrue(h.idleUntil(() -> language.getText().length() > 0, 5000));
        root.findViewById(R.id.btn_top_right_text).performClick();
        // The save message is dismissed without being checked; this test looks at the stored SSL
        // flag after the restart.
        h.answer();
        h.followRestart();
        assertFalse(NAProperties.getShared().getSslSupport());
    }
}
