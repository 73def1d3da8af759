/*
 * Starts a harness already logged in as kim and calls the Home tab page's JsBridge as the page's
 * scripts would. Each test then checks that the app ends up on the login form. Logout must also
 * clear the server session, the push registration, the cookies, a pending notification and the
 * stored credentials. page() looks the bridge up again on each call, so after the second login it
 * reaches the new Home page.
 */
package com.cyvotec.gwoneui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.cyvotec.gwoneui.datastore.NAProperties;
import com.cyvotec.gwoneui.webkit.JsBridge;

import org.junit.Test;

/** Logout from a page and the session ends that send the user back to the login screen. */
public class LogoutTest extends AppTest {
    /** The JS bridge of the Home tab's page, which the page's scripts call. */
    private JsBridge page() {
        return AppHarness.js(h.page("NATabHomeWebView"));
    }

    private String password() {
        return h.loginField(R.id.login_pw).getText().toString();
    }

    @Test
    public void logoutEndsServerSessionPushAndNotificationsAndShowsLogin() {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        String url = "http://" + h.server.domain();
        // Push registration happens asynchronously after login, so the test waits for it;
        // otherwise its removal at logout would prove nothing.
        assertTrue(h.idleUntil(() -> h.server.pushRegistration("E1001", ShadowFirebaseInstanceId.token) != null, 5000));
        assertNotNull(CookieManager.getInstance().getCookie(url));
        // A PC approval waits in the notifications.
        PushTest.toBackground(h.app);
        // A FAU push received in the background posts notification 4000, which must be gone after
        // logout.
        PushTest.receive("m8", PushTest.push("FAU", "PC login", "", h.server.fido.pcSignIn("kim")));
        assertNotNull(PushTest.notification(h.app, 4000));

        page().excute("App", "logout", "[]", "");
        // h.answer returns the confirmation text and dismisses the dialog, and only after that
        // does the logout proceed.
        assertEquals(h.activity().getString(R.string.LogoutConfirm), h.answer());
        assertTrue(h.idleUntil(() -> h.visible(R.id.LLLoginFormMain), 5000));
        assertNull(h.fragment("NAMainTabView"));
        assertTrue(h.idleUntil(() -> h.server.sessionCount("kim") == 0, 5000));
        assertTrue(h.idleUntil(() -> h.server.pushRegistration("E1001", ShadowFirebaseInstanceId.token) == null, 5000));
        assertNull(CookieManager.getInstance().getCookie(url));
        assertNull(PushTest.notification(h.app, 4000));
        assertEquals("", password());
        assertFalse(NAProperties.getShared().getAutoLogin());
    }

    @Test
    public void webSessionTimeoutAndJwtErrorShowTheirMessageOnTheLoginScreen() {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        // Unlike logout, this is a direct bridge method rather than a call through excute.
        page().webSessionTimeout();
        assertEquals(h.activity().getString(R.string.login_gw_session_timeout_logout_2), h.answer());
        assertTrue(h.screenText(), h.idleUntil(() -> h.visible(R.id.LLLoginFormMain), 5000));
        assertNull(h.fragment("NAMainTabView"));

        h.login("kim", "kim1234!");
        assertTrue(h.idleUntil(() -> h.fragment("NAMainTabView") != null, 10000));
        // The second element of the args array is the text shown to the user, word for word.
        page().excute("App", "mobileJWTError", "[\"E401\", \"Your mobile token has expired.\"]", "");
        assertEquals("Your mobile token has expired.", h.answer());
        assertTrue(h.screenText(), h.idleUntil(() -> h.visible(R.id.LLLoginFormMain), 5000));
        // A JWT error clears both the password field and the password stored in NAProperties.
        assertEquals("", password());
        assertEquals("", NAProperties.getShared().getPassword());
    }
}
