package com.cyvotec.gwoneui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.cyvotec.gwoneui.datastore.NAProperties;
import com.cyvotec.gwoneui.webkit.JsBridge;
import com.cyvotec.gwoneui.webkit.NAWebKitManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logout from a page and the session ends that send the user back to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    private AppHarness h;

    @After
    public void tearDown() {
        if (h != null) h.stop();
    }

    /** The JS bridge of the page showing now (the Home tab), which the page's scripts call. */
    private JsBridge page() {
        return (JsBridge) shadowOf(NAWebKitManager.INSTANCE.getEngine().webFragment.webView).getJavascriptInterface("JSInterface");
    }

    /** The message of the dialog showing now; the dialog is then answered with its positive button. */
    private String answer() {
        assertTrue(h.screenText(), h.idleUntil(() -> h.dialog() != null, 5000));
        AlertDialog d = (AlertDialog) h.dialog();
        String msg = shadowOf(d).getMessage().toString();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return msg;
    }

    private String password() {
        return ((EditText) h.activity().findViewById(R.id.login_pw).findViewById(R.id.clearable_edit)).getText().toString();
    }

    @Test
    public void logoutEndsServerSessionAndPushAndShowsLogin() {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        String url = "http://" + h.server.domain();
        assertTrue(h.idleUntil(() -> h.server.pushRegistration("E1001", ShadowFirebaseInstanceId.token) != null, 5000));
        assertNotNull(CookieManager.getInstance().getCookie(url));

        page().excute("App", "logout", "[]", "");
        assertEquals(h.activity().getString(R.string.LogoutConfirm), answer());
        assertTrue(h.idleUntil(() -> h.visible(R.id.LLLoginFormMain), 5000));
        assertNull(h.fragment("NAMainTabView"));
        assertTrue(h.idleUntil(() -> h.server.sessionCount("kim") == 0, 5000));
        assertTrue(h.idleUntil(() -> h.server.pushRegistration("E1001", ShadowFirebaseInstanceId.token) == null, 5000));
        assertNull(CookieManager.getInstance().getCookie(url));
        assertEquals("", password());
        assertFalse(NAProperties.getShared().getAutoLogin());
    }

    @Test
    public void webSessionTimeoutAndJwtErrorShowTheirMessageOnTheLoginScreen() {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        page().webSessionTimeout();
        assertEquals(h.activity().getString(R.string.login_gw_session_timeout_logout_2), answer());
        assertTrue(h.screenText(), h.idleUntil(() -> h.visible(R.id.LLLoginFormMain), 5000));
        assertNull(h.fragment("NAMainTabView"));

        h.login("kim", "kim1234!");
        assertTrue(h.idleUntil(() -> h.fragment("NAMainTabView") != null, 10000));
        page().excute("App", "mobileJWTError", "[\"E401\", \"Your mobile token has expired.\"]", "");
        assertEquals("Your mobile token has expired.", answer());
        assertTrue(h.screenText(), h.idleUntil(() -> h.visible(R.id.LLLoginFormMain), 5000));
        assertEquals("", password());
        assertEquals("", NAProperties.getShared().getPassword());
    }
}
